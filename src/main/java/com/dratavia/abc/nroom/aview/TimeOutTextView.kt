/*
 * Shows a per-second countdown beside a timer icon, placed by the countdown's fractional position
 * in its parent. An Rx interval drives the ticks and delivers them on the main thread; when the
 * remaining value reaches cutDown.time - 1 the parent is asked to show its own countdown, which
 * carries onFinish, and this view removes itself. Detaching disposes the interval, so removal also
 * stops the ticks.
 */
package com.dratavia.abc.nroom.aview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.RelativeLayout
import android.widget.TextView

import com.dratavia.core.R
import com.dratavia.abc.bean.pojo.Countdown
import com.dratavia.abc.view.CourseRelativeLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
class TimeOutTextView (context: Context,
                       val coursePath: String,
                       totalSeconds: Int,
                       val cutDown: Countdown,
                       private val onFinish: (() -> Unit)?
) : TextView(context) {
    private val subscription: Disposable
    private val density = context.resources.displayMetrics.density
    var useTime = 0f

    init {
        post {
            val drawable2 = context.resources.getDrawable(R.drawable.timer)
            // Icon bounds are fixed at 50 by 58 px and are not scaled by density.
            drawable2.setBounds(0, 0, 50, 58)
            setCompoundDrawables(drawable2, null, null, null)
            compoundDrawablePadding = (5 * density).toInt()
        }

        textSize = 18f
        gravity = Gravity.LEFT

        // Ticks 0 to totalSeconds - 1 become remaining values totalSeconds down to 1 through
        // Remaining; with 30 seconds the first value, 30, shows at once and the last is 1.
        subscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(totalSeconds.toLong())
                .map(Remaining(totalSeconds))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    // useTime is the elapsed fraction: 30 total with 20 remaining gives 10 / 30,
                    // about 0.33.
                    useTime = (totalSeconds - it).toFloat() / totalSeconds
                    if (it != 0L && it == cutDown.time - 1L) {
                        (parent as? CourseRelativeLayout)?.showCountdown(cutDown, coursePath) { onFinish?.invoke() }
                        (parent as? RelativeLayout)?.removeView(this@TimeOutTextView)
                    }
                    // The last nine values (9 down to 1) are drawn in red.
                    setTextColor(if (it < 10) Color.RED else Color.BLACK)
                    text = it.toString()
                })
    }

    private class Remaining(private val totalSeconds: Int) : Function<Long, Long> {
        override fun apply(t: Long): Long  = totalSeconds - t
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A parent that is not a RelativeLayout gives a coordinate of 0.
        x = cutDown.pos.x *  ((parent as? RelativeLayout)?.width ?: 0)
        y = cutDown.pos.y *  ((parent as? RelativeLayout)?.height ?: 0)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscription.dispose()
    }
}
