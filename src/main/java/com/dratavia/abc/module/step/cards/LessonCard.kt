/*
 * Shows one lesson node as a card with a title, a round image, a lock, and a coin or finish state.
 * When the lesson's start time is later than the system time, the card shows a wait label instead.
 * Assigning node redraws the card and restarts the countdown job. That job runs on MainScope, so
 * it is cancelled on every reassignment and on detach to stop updates from a stale node. When a
 * same-day countdown reaches zero, cutDownCallback fires. Clicks send an analytics event and then
 * hand an Experience or COURSE LessonClick to clickCallback, or log the lock message.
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
import com.dratavia.abc.module.step.bean.LessonClick
import com.dratavia.abc.module.step.bean.LessonClickType
import com.dratavia.abc.module.step.bean.NodeLesson
import com.dratavia.module.basic.extension.formatDuration
import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.dratavia.abc.module.step.R

class LessonCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.step_card_lesson, this)

        onClick {
            context.sendMTAEvent(if (AppSession.isPad()) "step_pad" else "step_phone",
                "step_study" to "step_study"
            )
            node?.apply {
                // This is the same future-start test as isExperience in the setter, with null
                // times taken as 0. Such a lesson is sent as Experience carrying the node, even
                // when it is locked.
                if (this@LessonCard.node?.lessonStartTime ?: 0L > this@LessonCard.node?.lessonSystime ?: 0L) {
                    clickCallback?.invoke(
                        LessonClick(
                            LessonClickType.Experience,
                            "",
                            true,
                            this@LessonCard.node
                        )
                    )
                } else {
                    // Only lessons whose start time has passed reach the lock check; locked ones
                    // log lessonMsg instead of calling back.
                    if (lessonLocked) {
                        lessonMsg.apply { writeErrorToLog(this) }
                    } else {
                        clickCallback?.invoke(
                            LessonClick(
                                LessonClickType.COURSE,
                                "",
                                false
                            )
                        )
                    }
                }
            }
        }
    }

    var node: NodeLesson? = null
        set(value) {
            field = value
            VISIBLE_OR_GONE(value != null)
            // Stops any countdown left from the previous node, including when null is assigned.
            job?.cancel()

            value?.apply {
                (findViewById<TextView>(R.id.stepCardLessonTitle)).setText ( lessonName)
                val isExperience = lessonStartTime > lessonSystime
                (findViewById<ImageView>(R.id.stepCardLessonIV)) .loadCircle (lessonImgURL, R.drawable.home_image_holder_circle)
                (findViewById<ImageView>(R.id.stepCardLessonLock)) .VISIBLE_OR_GONE (lessonLocked)
                // The coin group and finish icon stay hidden for a lesson that has not started
                // yet; that lesson shows only the time label.
                val integral = lessonIntegral ?: 0
                (findViewById<Group>(R.id.stepCardLessonIntegral)) .VISIBLE_OR_GONE (!lessonLocked && integral > 0 && !isExperience)
                (findViewById<TextView>(R.id.stepCardLessonCoin)) .setText (integral.toString())
                (findViewById<ImageView>(R.id.stepCardLessonFinish)) .VISIBLE_OR_GONE (!lessonLocked && integral == 0 && !isExperience)
                (findViewById<ImageView>(R.id.stepCardLessonFinish)) .setSelected (lessonStatus)
                (findViewById<TextView>(R.id.stepCardLessonTime)) .VISIBLE_OR_GONE (!lessonLocked && isExperience)
                // Treats the times as milliseconds. For example, a 90,061,000 ms gap gives 90061 s
                // and day 1, so the day text is shown. A 3,600,000 ms gap gives day 0, so a
                // per-second countdown runs instead.
                val cutOffTime = (lessonStartTime - lessonSystime) / 1000
                val day = cutOffTime / (60 * 60 * 24)
                job?.cancel()
                if (isExperience) {
                    if (day > 0) {
                        (findViewById<TextView>(R.id.stepCardLessonTime)) .setText ("距学习${day}天")
                    } else { //倒计时
                        job = MainScope().launch {
                            // Counts down from cutOffTime to 1 second, one update per delay(1000).
                            // A gap under 1000 ms gives zero iterations, so the callback fires
                            // immediately.
                            for (index in 0 until cutOffTime.toInt()) {
                                (findViewById<TextView>(R.id.stepCardLessonTime)) .setText ("距学习${(cutOffTime - index).formatDuration()}")
                                delay(1000)
                            }
                            // This is reached only if the job finished without being cancelled.
                            cutDownCallback?.invoke()
                        }
                    }
                }
            }
        }
    private var job: Job? = null
    var cutDownCallback:(() -> Unit)?=null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After a detach, the countdown is not restarted until node is assigned again.
        job?.cancel()
    }

    private var clickCallback: ((LessonClick) -> Unit)? = null
    fun setClickCallback(callback: (LessonClick) -> Unit) {
        clickCallback = callback
    }
}
