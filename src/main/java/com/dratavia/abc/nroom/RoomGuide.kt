/*
 * A ConstraintLayout guideline that slides over 300 ms between its layout percent and 0. The first
 * attach records the layout's guidePercent as the default. collapse animates from the default to
 * 0, expand from 0 back to it, and reset jumps to it without animating. Each call runs onEnd at
 * once when the guideline is not at the expected starting point.
 */
package com.dratavia.abc.nroom

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.dratavia.abc.extensions.setListener

class RoomGuide @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Guideline(
    context,
    attrs,
    defStyleAttr
) {
    private var animator: ValueAnimator? = null
    /**
     * Fallback used only when the layout params are not ConstraintLayout params at attach time.
     * Otherwise it becomes the layout's guidePercent at the first attach.
     */
    private var defaultPercent = 0.28F
    /**
     * Makes later re-attachments keep the first captured percent rather than the one the guideline
     * holds at that moment.
     */
    private var defaultCaptured = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val lp = layoutParams as? ConstraintLayout.LayoutParams
        if (lp != null && !defaultCaptured) {
            defaultPercent = (lp).guidePercent
            defaultCaptured = true
        }

    }

    fun isCollapsed(): Boolean {
        val lp = layoutParams as ConstraintLayout.LayoutParams
        return lp.guidePercent == 0.0f
    }

    fun collapse(onEnd: (() -> Unit)?) {
        val lp = layoutParams as ConstraintLayout.LayoutParams
        // Uses exact float comparison, so only a guideline exactly at the default animates. A
        // value part-way, such as 0.14 with a default of 0.28, just runs onEnd.
        if (lp.guidePercent == defaultPercent) {
            animatePercent(defaultPercent, 0f, onEnd)
        } else {
            onEnd?.invoke()
        }
    }

    private fun animatePercent(
        startPercent: Float,
        endPercent: Float,
        onEnd: (() -> Unit)?
    ) {
        // A request made during a running animation is not queued. Its onEnd runs at once while
        // the first animation carries on.
        if (animator?.isRunning == true) {
            onEnd?.invoke()
        } else {
            animator = ValueAnimator.ofFloat(startPercent, endPercent)
            animator?.apply {
                duration = 300
                setListener(onEnd)
                interpolator = LinearInterpolator()
                addUpdateListener {
                    setGuidelinePercent(it.animatedValue as Float)
                }
                start()
            }
        }
    }

    fun expand(onEnd: (() -> Unit)?) {
        val lp = layoutParams as ConstraintLayout.LayoutParams
        if (lp.guidePercent == 0.0f) {
            animatePercent(0f, defaultPercent, onEnd)
        } else {
            onEnd?.invoke()
        }
    }

    fun reset() {
        setGuidelinePercent(defaultPercent)
    }
}
