/*
 * Custom layout card that inflates step_card_preview into itself and fills its views from the
 * NodePreview assigned to node. Setting node drives all view state. The click listener set in init
 * reads node at tap time, so a tap before any node is set only sends the event. A locked node
 * passes previewMsg to toast, and an unlocked one hands a WEB LessonClick with its URL and
 * landscape flag to the callback, if one is set.
 */
package com.dratavia.abc.module.step.cards

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.step.R
import com.dratavia.abc.module.step.bean.LessonClick
import com.dratavia.abc.module.step.bean.LessonClickType
import com.dratavia.abc.module.step.bean.NodePreview
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE

class PreviewCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Receives taps on unlocked nodes. While it is null, those taps are dropped.
     */
    var mClickCallback: ((LessonClick) -> Unit)? = null

    var node: NodePreview? = null
        set(value) {
            field = value
            this.VISIBLE_OR_GONE(value != null)
            if (value != null) {
                findViewById<TextView>(R.id.stepCardPreviewTitle).apply {
                    text = value.previewName
                }
                findViewById<ImageView>(R.id.stepCardPreviewLock).apply {
                    this.VISIBLE_OR_GONE(value.previewLocked)
                }
                // A null integral counts as -1, so only 0 or more shows the integral group, and
                // only when unlocked. For example, 5 shows the group, while null or -2 shows the
                // finish icon instead.
                val integralOwned = (value.previewIntegral ?: -1) >= 0
                findViewById<Group>(R.id.stepCardPreviewIntegral).apply {
                    this.VISIBLE_OR_GONE(!value.previewLocked && integralOwned)
                }
                findViewById<ImageView>(R.id.stepCardPreviewFinish).apply {
                    this.VISIBLE_OR_GONE(!value.previewLocked && !integralOwned)
                }

                // A null integral shows as 0, while negative values are printed as they are.
                findViewById<TextView>(R.id.stepCardPreviewCoin).apply {
                    text = (value.previewIntegral ?: 0).toString()
                }
                findViewById<ImageView>(R.id.stepCardPreviewFinish).apply {
                    isSelected = value.previewStatus
                }
            }
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.step_card_preview, this)
        setOnClickListener {
            context.sendMTAEvent(if (AppSession.isPad()) "step_pad" else "step_phone", "step_preview" to "step_preview")
            node?.also {
                if (it.previewLocked) {
                    context.toast(it.previewMsg)
                } else {
                    mClickCallback?.invoke(LessonClick(LessonClickType.WEB, it.previewUrl, it.previewLandscape))
                }
            }
        }
    }

    fun setClickCallback(callback: (LessonClick) -> Unit) {
        mClickCallback = callback
    }
}
