/*
 * Shows one homework node as a clickable card. Assigning node fills the title and lock icon, plus
 * either a score badge or a coin group with a finish icon. A click sends an analytics event, then
 * either logs the lock message or passes a WEB LessonClick to the registered callback. The node
 * setter reads nodeType to pick the badge, so nodeType must be set before node.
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
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.module.step.R
import com.dratavia.abc.module.step.bean.LessonClick
import com.dratavia.abc.module.step.bean.LessonClickType
import com.dratavia.abc.module.step.bean.NodeHomework
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.RoundTextView

class HomeworkCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * While this is unset, clicking an unlocked card only sends the analytics event.
     */
    private var clickCallback: ((LessonClick) -> Unit)? = null
    fun setClickCallback(callback: (LessonClick) -> Unit) {
        clickCallback = callback
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.step_card_homeword, this)
        setOnClickListener {
            context.sendMTAEvent(if (AppSession.isPad()) "step_pad" else "step_phone",

                "step_practice" to "step_practice"
            )
            node?.apply {
                // Locked homework never reaches the callback; its message goes to writeErrorToLog
                // instead.
                if (homeworkLocked) {
                    node?.homeworkMsg?.apply { writeErrorToLog(this) }
                } else {
                    clickCallback?.invoke(
                        LessonClick(
                            LessonClickType.WEB,
                            homeworkURL,
                            homeworkLandscape
                        )
                    )
                }
            }
        }
    }

    var node: NodeHomework? = null
        set(value) {
            field = value
            // Assigning null hides the card but keeps the previous texts, because the subviews are
            // only updated for a non-null value.
            VISIBLE_OR_GONE(value != null)
            value?.apply {
                (findViewById<TextView>(R.id.stepCardHomeworkTitle)) .setText (homeworkName)
                (findViewById<ImageView>(R.id.stepCardHomeworkLock)) .VISIBLE_OR_GONE (homeworkLocked)
                // Reading lessons use the score badge. For example, 3 unlocked grapes shows the
                // badge with 3 and hides the finish icon, while 0 grapes (or null) shows the
                // finish icon.
                if (nodeType == "readingLesson") {
                    val grapes = homeworkGrapes ?: 0
                    (findViewById<RoundTextView>(R.id.stepCardHomeworkReadingLesson)) .VISIBLE_OR_GONE (!homeworkLocked && grapes > 0)
                    (findViewById<RoundTextView>(R.id.stepCardHomeworkReadingLesson)) .setText ("${grapes}分")
                    (findViewById<ImageView>(R.id.stepCardHomeworkFinish)) .VISIBLE_OR_GONE (!homeworkLocked && grapes == 0)
                } else {
                    // Other node types use the coin group in the same way, and a null integral
                    // counts as 0.
                    val integral = homeworkIntegral ?: 0
                    (findViewById<Group>(R.id.stepCardHomeworkIntegral)) .VISIBLE_OR_GONE (!homeworkLocked && integral > 0)
                    (findViewById<TextView>(R.id.stepCardHomeworkCoin)) .setText (homeworkIntegral?.toString() ?: "0")
                    (findViewById<ImageView>(R.id.stepCardHomeworkFinish)) .VISIBLE_OR_GONE (!homeworkLocked && integral == 0)
                }
               (findViewById<ImageView>(R.id.stepCardHomeworkFinish)) .setSelected (homeworkStatus)
            }
        }

    /**
     * This is read only inside the node setter, so changing it afterwards does not redraw the
     * card.
     */
    var nodeType: String = ""
}
