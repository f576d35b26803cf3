/*
 * Shows a discounted offer's name, prices and a countdown to its end. The pay button opens payUrl
 * in a web page, or toasts if there is none, then dismisses. initViews fills the views from data
 * and starts a coroutine that updates the countdown each second and dismisses the dialog when it
 * runs out. Both buttons stay disabled unless the data is applied without error.
 */
package com.dratavia.abc.module.splash

import android.util.Log
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.getDays
import com.dratavia.abc.extensions.getHours
import com.dratavia.abc.extensions.getMinutes
import com.dratavia.abc.extensions.getSeconds
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.splash.bean.DiscountGoodsData
import com.dratavia.module.basic.dialog.BaseDialog
import kotlinx.android.synthetic.main.splash_dialog_topay.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ToPayDialog : BaseDialog<DiscountGoodsData>() {
    /**
     * Millisecond lengths of a day, hour and minute, used as thresholds when picking the countdown
     * format.
     */
    private val dayMillis = 1000 * 60 * 60 * 24
    private val hourMillis = 1000 * 60 * 60
    private val minuteMillis = 1000 * 60

    override fun getLayoutId(): Int {
        return R.layout.splash_dialog_topay
    }

    override fun initViews() {
        dialog_topay_back.setOnClickListener {
            dismiss()
        }
        //支付按钮
        dialog_topay_btn.setOnClickListener {
            val payUrl = data?.payUrl
            if (payUrl.isNullOrEmpty()) activity?.apply {
                this.toast("支付失败")
            } else activity?.apply {
                openWebActivity(payUrl, AppSession.isPad())
            }
            dismiss()
        }
        //数据设置完成前禁用按钮
        dialog_topay_btn.isEnabled = false
        dialog_topay_back.isEnabled = false
        // runCatching swallows any failure, such as null data, which leaves both buttons disabled
        // and no countdown running.
        kotlin.runCatching {
            val discount = data!!
            // Remaining seconds until the offer ends: an end of 1000 and a server time of 400 give
            // 600, so the countdown starts at 600000 ms.
            val days = discount.activityEndSecond - discount.sysTimeSecond
            dialog_topay_goodsdetail.text = discount.goodsName
            // Prices are divided by 100 before being shown with the 元 suffix.
            dialog_topay_originalprice.text = (discount.originalPrice / 100).toString() + "元"
            dialog_topay_sellprice.text = (discount.sellPrice / 100).toString() + "元"
            startCountdown(days * 1000)
            //数据设置完成后启用按钮
            dialog_topay_btn.isEnabled = true
            dialog_topay_back.isEnabled = true
        }
    }

    private fun startCountdown(millis: Long) {
        launch {
            val seconds = millis / 1000
            // One tick per second: 600000 ms shows 600000, 599000 and so on down to 1000, then
            // dismisses after the last delay. A zero or negative time skips the loop and dismisses
            // at once.
            for (second in 0 until seconds.toInt()) {
                val l = millis - second * 1000
                updateCountdownText(l)
                delay(1000)
            }
            dismiss()
        }
    }

    private fun getDays(l: Long) = l.getDays()
    private fun getHours(l: Long) = l.getHours()
    private fun getMinutes(l: Long) = l.getMinutes()
    private fun getSeconds(l: Long) = l.getSeconds()

    private fun updateCountdownText(l: Long) {
        // Over a day shows days plus hours, minutes or seconds. From an hour up to a day shows
        // hours plus minutes or seconds. Up to an hour shows minutes and seconds. Exactly 3600000
        // ms takes the middle branch, because that branch is checked first.
        when {
            l > dayMillis -> {
                dialog_topay_hour.text =
                    if (getDays(l) >= 1) "${getDays(l)}天" else "0天"
                dialog_topay_min.text =
                    if (getHours(l) >= 1) "${getHours(l)}小时后失效"
                    else if (getMinutes(l) >= 1) "${getMinutes(l)}分钟后失效"
                    else "${getSeconds(l)}秒后失效"
            }
            l in hourMillis..dayMillis -> {
                dialog_topay_hour.text =
                    if (getHours(l) >= 1) "${getHours(l)}小时" else "0小时"
                dialog_topay_min.text =
                    if (getMinutes(l) >= 1) "${getMinutes(l)}分钟后失效"
                    else "${getSeconds(l)}秒后失效"
            }
            l in 0..hourMillis -> {
                if (getMinutes(l) >= 1) {
                    Log.e("stu_min", "${getMinutes(l)}")
                    dialog_topay_hour.text = "${getMinutes(l)}分钟"
                } else dialog_topay_hour.text = "0分钟"
                if (getSeconds(l) >= 1) {
                    dialog_topay_min.text = "${getSeconds(l)}秒后失效"
                }
            }
        }
    }

    override fun releaseViews() {

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
