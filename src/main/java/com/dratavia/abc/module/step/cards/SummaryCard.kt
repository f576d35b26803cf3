/*
 * Custom layout card that inflates step_card_summary and shows a NodeSummary's title, lock icon
 * and finish icon. Assigning node updates the views. The click handler from init uses whatever
 * node holds at tap time. A locked summary passes summaryMsg to toast, and an unlocked one sends a
 * WEB LessonClick with the summary URL and landscape flag to the callback.
 */
package com.dratavia.abc.module.step.cards

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.step.R
import com.dratavia.abc.module.step.bean.LessonClick
import com.dratavia.abc.module.step.bean.LessonClickType
import com.dratavia.abc.module.step.bean.NodeSummary
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE

class SummaryCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {
    private var clickCallback: ((LessonClick) -> Unit)? = null

    var node: NodeSummary? = null
        set(value) {
            field = value
            this.VISIBLE_OR_GONE(value != null)

            if (value != null) {
                findViewById<TextView>(R.id.stepCardSummaryTitle).apply {
                    text = value.summaryName
                }
                findViewById<ImageView>(R.id.stepCardSummaryLock).apply {
                    this.VISIBLE_OR_GONE(value.summaryLocked)
                }
                findViewById<ImageView>(R.id.stepCardSummaryFinish).apply {
                    // The lock and finish icons are driven by opposite conditions, so exactly one
                    // of them is made visible for any node.
                    this.VISIBLE_OR_GONE(!value.summaryLocked)
                }
                findViewById<ImageView>(R.id.stepCardSummaryFinish).apply {
                    // The selected state follows summaryStatus and is set even when the icon is
                    // hidden for a locked node.
                    isSelected = value.summaryStatus
                }
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.step_card_summary, this)
        // Unlike the preview and report cards, this listener sends no event before checking node.
        setOnClickListener {
            node?.also {
                if (it.summaryLocked) {
                    context.toast(it.summaryMsg)
                } else {
                    clickCallback?.invoke(LessonClick(LessonClickType.WEB, it.summaryUrl, it.summaryLandscape))
                }
            }
        }
    }

    fun setClickCallback(callback: (LessonClick) -> Unit) {
        clickCallback = callback
    }
}
