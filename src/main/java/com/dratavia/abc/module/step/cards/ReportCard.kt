/*
 * Custom layout card that inflates step_card_report and renders a NodeReport through its title,
 * lock icon and star view. Assigning node updates the views. The click handler from init reads
 * node when tapped. A locked report passes reportMsg to toast; otherwise a WEB LessonClick with
 * the report URL and landscape flag goes to the registered callback.
 */
package com.dratavia.abc.module.step.cards

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.step.R
import com.dratavia.abc.module.step.StepLessonStarView
import com.dratavia.abc.module.step.bean.LessonClick
import com.dratavia.abc.module.step.bean.LessonClickType
import com.dratavia.abc.module.step.bean.NodeReport
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE

class ReportCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {
    private var clickCallback: ((LessonClick) -> Unit)? = null

    var node: NodeReport? = null
        set(value) {
            field = value
            this.VISIBLE_OR_GONE(value != null)
            if (value != null) {
                findViewById<TextView>(R.id.stepCardReportTitle).apply {
                    text = value.reportName
                }
                findViewById<ImageView>(R.id.stepCardReportLock).apply {
                    this.VISIBLE_OR_GONE(value.reportLocked)
                }
                findViewById<StepLessonStarView>(R.id.stepCardReportStar).apply {
                    // The star view is shown only for an unlocked report that has a star value, so
                    // a null star hides it.
                    this.VISIBLE_OR_GONE(!value.reportLocked && value.reportStar != null)
                }
                findViewById<StepLessonStarView>(R.id.stepCardReportStar).apply {
                    // Null stars become 0, so a star count is written even while the view is
                    // hidden.
                    stars = value.reportStar ?: 0
                }
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.step_card_report, this)
        setOnClickListener {
            // The event is sent on every tap, before node is checked, so taps on an empty or
            // locked card are counted too.
            context.sendMTAEvent(if (AppSession.isPad()) "step_pad" else "step_phone", "step_report" to "step_report")
            node?.also {
                if (it.reportLocked) {
                    context.toast(it.reportMsg)
                } else {
                    clickCallback?.invoke(LessonClick(LessonClickType.WEB, it.reportUrl, it.reportLandscape))
                }
            }
        }
    }

    fun setClickCallback(callback: (LessonClick) -> Unit) {
        clickCallback = callback
    }
}
