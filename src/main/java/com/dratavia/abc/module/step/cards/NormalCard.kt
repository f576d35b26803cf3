/*
 * A ConstraintLayout card that shows one step node: a summary, report, homework, lesson, look or
 * read, whichever property was set last. Each setter shows or hides the card, fills the title and
 * status icon, and installs a click handler. That handler sends an analytics event, then toasts
 * the node's message when it is locked or passes a LessonClick to clickCallback. Most setters
 * share updateStatus for the locked or finished look. Only the lesson setter runs a coroutine
 * countdown in lessonJob, cancelled when a new lesson is set or the view detaches.
 */
package com.dratavia.abc.module.step.cards

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.step.R
import com.dratavia.abc.module.step.bean.LessonClick
import com.dratavia.abc.module.step.bean.LessonClickType
import com.dratavia.abc.module.step.bean.NodeHomework
import com.dratavia.abc.module.step.bean.NodeLesson
import com.dratavia.abc.module.step.bean.NodeNormal
import com.dratavia.abc.module.step.bean.NodeReport
import com.dratavia.abc.module.step.bean.NodeSummary
import com.dratavia.module.basic.extension.formatDuration
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.VISIBLE_OR_NOT
import kotlinx.android.synthetic.main.step_card_normal.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NormalCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Invoked when the lesson countdown loop runs to its end without being cancelled.
     */
    var cutDownCallback: (() -> Unit)? = null
    var clickCallback: ((LessonClick) -> Unit)? = null
    /**
     * Setting null only hides the card; the click handler from the previous node stays installed.
     */
    var summary: NodeSummary? = null
        set(it) {
            field = it
            VISIBLE_OR_GONE(it != null)
            it?.run {
                stepNormalTitle.text = summaryName
                updateStatus(summaryLocked, summaryStatus)
                onClick {
                    reportEvent("step_summary")
                    if (summaryLocked) {
                        context.toast(summaryMsg)
                    } else {
                        clickCallback?.invoke(LessonClick(LessonClickType.WEB, summaryUrl, summaryLandscape))
                    }
                }
            }
        }
    var report: NodeReport? = null
        set(it) {
            field = it
            VISIBLE_OR_GONE(it != null)
            it?.run {
                stepNormalTitle.text = reportName
                // The report skips updateStatus: its icon can only be the lock, and stars show
                // only when it is unlocked and has a star value (0 is passed when reportStar is
                // null).
                stepNormalStatus.VISIBLE_OR_NOT(reportLocked)
                stepNormalStatus.setImageResource(R.drawable.step_card_lock)
                stepNormalStar.VISIBLE_OR_GONE(!reportLocked && (reportStar != null))
                stepNormalStar.setStars(reportStar ?: 0)
                onClick {
                    reportEvent("step_report")
                    if (reportLocked) {
                        context.toast(reportMsg)
                    } else {
                        clickCallback?.invoke(LessonClick(LessonClickType.WEB, reportUrl, reportLandscape))
                    }
                }
            }
        }
    var homeWork: NodeHomework? = null
        set(it) {
            field = it
            VISIBLE_OR_GONE(it != null)
            it?.run {
                stepNormalTitle.text = homeworkName
                updateStatus(homeworkLocked, homeworkStatus)
                onClick {
                    reportEvent("step_practice")
                    if (homeworkLocked) {
                        context.toast(homeworkMsg)
                    } else {
                        clickCallback?.invoke(
                            LessonClick(
                                LessonClickType.WEB,
                                homeworkURL,
                                homeworkLandscape,
                                webType = "practice"
                            )
                        )
                    }
                }
            }
        }
    private var lessonJob: Job? = null
    /**
     * Read lazily on the first updateStatus call, before that call can set 0.8f, so it holds the
     * layout's own alpha that updateStatus restores each time.
     */
    private val normalBacAlpha by lazy { stepNormalBac.alpha }
    var lesson: NodeLesson? = null
        set(it) {
            field = it
            VISIBLE_OR_GONE(it != null)
            lessonJob?.cancel()
            it?.run {
                stepNormalTitle.text = lessonName
                // True when lessonStartTime is later than lessonSystime, meaning the lesson has
                // not started yet.
                val local = lessonStartTime > lessonSystime
                stepNormalTime.VISIBLE_OR_GONE(local)
                // Before the start, locked and finished are both forced to false, so no status
                // icon is shown.
                updateStatus(!local && lessonLocked, !local && lessonStatus)
                // Treats both times as milliseconds and gets whole seconds. For a start 90,061,000
                // ms ahead, diff is 90061 and day is 1, so a fixed day text is shown. For a start
                // 3,600,000 ms ahead, diff is 3600 and day is 0, so the countdown runs.
                val diff = (lessonStartTime - lessonSystime) / 1000
                val day = diff / (24 * 60 * 60)
                lessonJob?.cancel()
                if (local) {
                    if (day > 0) {
                        stepNormalTime.text = "距学习${day}天"
                    } else {
                        // count down second by second until the lesson starts
                        lessonJob = MainScope().launch {
                            // Shows diff, diff-1, down to 1 second, one step per second. MainScope
                            // runs on the main dispatcher, so the loop can update the view.
                            for (i in 0 until diff.toInt()) {
                                stepNormalTime.text = "距学习${(diff - i).formatDuration()}"
                                delay(1000)
                            }
                            // Reached only if the job was not cancelled, after about diff seconds.
                            cutDownCallback?.invoke()
                        }
                    }
                }
                onClick {
                    reportEvent("step_study")
                    // Checks the node's stored times again. A not-yet-started lesson always opens
                    // the Experience click, with the node attached, whatever its lock state.
                    if (lessonStartTime > lessonSystime) {
                        clickCallback?.invoke(LessonClick(LessonClickType.Experience, "", true, this))
                    } else if (lessonLocked) {
                        context.toast(lessonMsg)
                    } else {
                        if (lessonJob?.isActive == true) {
                            context.toast("未到学习时间")
                        } else {
                            clickCallback?.invoke(LessonClick(LessonClickType.COURSE, "", false))
                        }
                    }
                }
            }
        }
    var look: NodeNormal? = null
        set(it) {
            field = it
            VISIBLE_OR_GONE(it != null)
            it?.run {
                stepNormalTitle.text = name
                updateStatus(locked, status)
                onClick {
                    reportEvent("step_look")
                    if (locked) {
                        // Look and read nodes show a toast only when msg is not null.
                        msg?.run { context.toast(this) }
                    } else {
                        clickCallback?.invoke(LessonClick(LessonClickType.WEB, pageUrl, landscape, webType = "look"))
                    }
                }
            }
        }
    var read: NodeNormal? = null
        set(it) {
            field = it
            VISIBLE_OR_GONE(it != null)
            it?.run {
                stepNormalTitle.text = name
                updateStatus(locked, status)
                onClick {
                    reportEvent("step_read")
                    if (locked) {
                        msg?.run { context.toast(this) }
                    } else {
                        clickCallback?.invoke(LessonClick(LessonClickType.WEB, pageUrl, landscape, webType = "read"))
                    }
                }
            }
        }

    /**
     * Stops the countdown so it no longer updates this view or fires cutDownCallback after
     * detaching.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        lessonJob?.cancel()
    }

    /**
     * The event id depends on pad or phone, and item is sent as both the key and the value.
     */
    private fun reportEvent(item: String) {
        context.sendMTAEvent(if (AppSession.isPad()) "step_pad" else "step_phone",
            item to item
        )
    }

    /**
     * Resets alpha, selection and icon first, so a reused card does not keep a previous node's
     * finished look. Locked wins over finished.
     */
    private fun updateStatus(locked: Boolean, status: Boolean) {
        stepNormalStatus.VISIBLE_OR_NOT(locked || status)
        stepNormalBac.alpha = normalBacAlpha
        stepNormalImg.isSelected = false
        if (locked) stepNormalStatus.setImageResource(R.drawable.step_card_lock)
        else if (status) {
            stepNormalBac.alpha = 0.8f
            // Selecting the image switches it to the finish drawable registered in init.
            stepNormalImg.isSelected = true
            stepNormalStatus.setImageResource(R.drawable.step_card_normal_finish)
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.step_card_normal, this)
        // A StateListDrawable uses the first state that matches, so the selected (finished) image
        // wins over the normal one, which matches any state.
        context.obtainStyledAttributes(attrs, R.styleable.NormalCard).run {
            stepNormalImg.setImageDrawable(
                StateListDrawable().apply {
                    addState(
                        intArrayOf(android.R.attr.state_selected),
                        getDrawable(R.styleable.NormalCard_dc_image_finish)
                    )
                    addState(
                        intArrayOf(),
                        getDrawable(R.styleable.NormalCard_dc_image_normal)
                    )
                }
            )
            // The TypedArray is released once both drawables have been read from it.
            recycle()
        }
    }
}
