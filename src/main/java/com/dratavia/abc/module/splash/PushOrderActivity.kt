/*
 * Loads the discount offer for an order id passed in the intent and shows ToPayDialog for it,
 * otherwise closing itself. The request runs inside netLoading on the decor view; the first lambda
 * passed there toasts the message and finishes. Once the dialog is shown, the activity stays open
 * until the dialog is dismissed.
 */
package com.dratavia.abc.module.splash

import androidx.lifecycle.ViewModelProvider
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.basic.extension.chinese

class PushOrderActivity : BaseActivity<BaseViewModel>() {
    override fun initView() {
        val orderId = intent.getIntExtra("order_id", -1)
        // -1 is the default when the extra is absent, so a missing id closes the activity before
        // any request.
        if (orderId == -1) return finish()
        window.decorView.netLoading({
            this.toast(it.chinese())
            finish()
        }) {
            // The order id is sent as the goodsId query parameter, and only the first entry of the
            // returned list is used.
            val result = SplashApiHolder.api.getDiscountGoods(orderId)
            if (result.code == 200) {
                result.data?.firstOrNull()?.apply {
                    // The dialog appears only for an unused offer whose end time is still after
                    // the server time; otherwise the activity closes.
                    if (isUsed == 0 && activityEndSecond > sysTimeSecond) {
                        // Any dismissal of the dialog finishes this activity, including the one at
                        // the end of its countdown.
                        ToPayDialog().withData(this)
                            .showSafely(supportFragmentManager)
                            .setDismissCallback {
                                finish()
                            }
                    } else finish()
                } ?: finish()
            } else if (result.code == 499) {
                // On code 499 a logged-in session is marked logged out and BasicState.currentIndex
                // is reset to 0 before closing.
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
                finish()
            } else throw BasicException(result.msg ?: "服务器异常")
        }
    }

    override fun getLayoutId(): Int = R.layout.splash_activity_order

    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }
}
