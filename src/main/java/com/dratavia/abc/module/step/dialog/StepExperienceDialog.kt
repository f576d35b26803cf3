/*
 * A dialog that shows a Level title and a live countdown of the remaining time, with buttons that
 * close it or open a web page. The caller supplies the ExperienceInfo payload and calls
 * setRemainingMillis before the views are initialized, because initViews reads remainingMillis
 * only once. initViews then starts a coroutine that calls bindCountdown every second.
 * bindCountdown picks one of three layouts by size, days+hours, minutes+seconds or hours+minutes,
 * and reuses the same slots 1_4 to 1_9 for each.
 */
package com.dratavia.abc.module.step.dialog

import android.widget.ImageView
import android.widget.TextView
import com.dratavia.abc.extensions.getDays
import com.dratavia.abc.extensions.getHours
import com.dratavia.abc.extensions.getMinutes
import com.dratavia.abc.extensions.getSeconds
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.module.step.R
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.view.RoundTextView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class StepExperienceDialog : BaseDialog<StepExperienceDialog.ExperienceInfo>() {

    /**
     * It is read only in initViews, so changing it after that does not affect a countdown already
     * running.
     */
    private var remainingMillis: Long = 0L
    /**
     * These are Int products (86,400,000 and 3,600,000) that bindCountdown compares against Long
     * millis.
     */
    private val dayMillis = 24 * 60 * 60 * 1000
    private val hourMillis = 60 * 60 * 1000


    override fun getLayoutId() = R.layout.step_dialog_experience

    /**
     * Returns the dialog itself so the call can be chained before showing it.
     */
    fun setRemainingMillis(millis: Long): StepExperienceDialog {
        remainingMillis = millis
        return this
    }

    override fun initViews() {
        view!!.findViewById<TextView>(R.id.step_dialog_experience_content_1_2).text =
            "【Level ${data?.level} 体验营】"
        // Only whole seconds are passed on and any remainder is dropped, e.g. 90,500 ms becomes a
        // 90 s countdown.
        startCountdown(remainingMillis / 1000)
        view!!.findViewById<RoundTextView>(R.id.step_dialog_prepare_btn)
            .setOnClickListener {
                dismissAllowingStateLoss()
            }

        view!!.findViewById<ImageView>(R.id.step_dialog_experience_close)
            .setOnClickListener {
                dismiss()
            }

        view!!.findViewById<RoundTextView>(R.id.step_dialog_modification_time_btn)
            .setOnClickListener {
                // The dialog is dismissed first, and the page opens only when data is non-null.
                dismissAllowingStateLoss()
                data?.apply {
                    context?.openWebActivity(url, true)
                }

            }
    }

    /**
     * Binds one value per second, counting down to 1 s. For seconds = 3 it binds 3000, 2000 and
     * 1000 with a one-second delay after each, so 0 is never bound. If seconds is 0 or negative,
     * nothing is bound at all.
     */
    private fun startCountdown(seconds: Long) {
        launch {
            for (second in 0 until seconds.toInt()) {
                bindCountdown((seconds - second) * 1000)
                delay(1000)
            }
        }
    }

    /**
     * Chooses the layout from ranges. Values over a day use the first branch, values from 0 up to
     * just under an hour use the second, and everything else at or above an hour uses the third.
     * Exactly 86,400,000 ms is not strictly greater than dayMillis, so it shows as hours. Negative
     * millis matches no branch and leaves the views as they were.
     */
    private fun bindCountdown(millis: Long) {
        if (millis > dayMillis) {
            // 大于1天
            view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_4).GONE()
            view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_5).text =
                "${millis.getDays()}"
            view!!.findViewById<TextView>(R.id.step_dialog_experience_content_1_6).text = "天"
            // Two-digit hours are split one character per slot, e.g. 13 gives "1" in 1_7 and "3"
            // in 1_8. A single digit hides 1_7 and goes in 1_8.
            if (millis.getHours() >= 10) {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_7)
                    .VISIBLE()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_7).text =
                    "${millis.getHours().toString()[0]}"
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_8).text =
                    "${millis.getHours().toString()[1]}"
            } else {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_7)
                    .GONE()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_8).text =
                    "${millis.getHours()}"
            }
            view!!.findViewById<TextView>(R.id.step_dialog_experience_content_1_9).text = "小时后"
        } else if (0 <= millis && hourMillis > millis) {
            if (millis.getMinutes() >= 10) {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_4)
                    .VISIBLE()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_4).text =
                    millis.getMinutes().toString()[0].toString()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_5).text =
                    millis.getMinutes().toString()[1].toString()
            } else {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_4)
                    .GONE()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_5).text =
                    millis.getMinutes().toString()
            }
            view!!.findViewById<TextView>(R.id.step_dialog_experience_content_1_6).text = "分钟"

            // Seconds below 10 are padded with a literal "0" in 1_7, e.g. 7 s shows "0" and "7".
            if (millis.getSeconds() >= 10) {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_7).text =
                    millis.getSeconds().toString()[0].toString()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_8).text =
                    millis.getSeconds().toString()[1].toString()
            } else {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_7).text =
                    "0"
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_8).text =
                    millis.getSeconds().toString()
            }
            view!!.findViewById<TextView>(R.id.step_dialog_experience_content_1_9).text = "秒后"
        } else if (millis >= hourMillis) {
            if (millis.getHours() >= 10) {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_4)
                    .VISIBLE()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_4).text =
                    millis.getHours().toString()[0].toString()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_5).text =
                    millis.getHours().toString()[1].toString()
            } else {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_4)
                    .GONE()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_5).text =
                    millis.getHours().toString()
            }
            view!!.findViewById<TextView>(R.id.step_dialog_experience_content_1_6).text = "小时"
            // The day branch may have hidden 1_7 for single-digit hours, so it is made visible
            // again before minutes are written into it.
            view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_7).VISIBLE()

            if (millis.getMinutes() >= 10) {
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_7).text =
                    millis.getMinutes().toString()[0].toString()
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_8).text =
                    millis.getMinutes().toString()[1].toString()
            } else {
                // Pads single-digit minutes, e.g. 5 shows as "0" and "5".
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_7).text =
                    "0"
                view!!.findViewById<RoundTextView>(R.id.step_dialog_experience_content_1_8).text =
                    millis.getMinutes().toString()
            }

            view!!.findViewById<TextView>(R.id.step_dialog_experience_content_1_9).text = "分后"
        }
    }


    /**
     * Nothing is cached to release, because every view is looked up again with findViewById on
     * each bind.
     */
    override fun releaseViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * level is shown in the title text, and url is what the modify-time button opens.
     */
    data class ExperienceInfo(
        val level: Int,
        val url: String
    )
}
