/*
 * Shows a seconds-based countdown in hour, minute and second text views inflated from
 * home_view_count_down, ticking on a coroutine in the view's own MainScope. Callers set destTime,
 * nowTime and optionally intervalTime and callback, then call startCountDown. Each tick computes
 * destTime − nowTime, renders it and advances nowTime by intervalTime. stopCountDown cancels only
 * the tick job, while destroy cancels the whole scope, after which a new countdown does not run.
 */
package com.dratavia.module.home.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.module.home.R
import com.dratavia.module.home.home.HomeFragment
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.home_view_count_down.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CountDownView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), CoroutineScope by MainScope() {

    private var job: Job? = null

    /**
     * Target and current time share one unit, which formatTime reads as seconds.
     */
    var destTime: Long = 0

    var nowTime: Long = 0

    var intervalTime: Long = 1

    var callback: Callback? = null

    var type: Int = 0

    init {
        inflate(context, R.layout.home_view_count_down, this)
    }

    fun applyHighlightStyle() {

        // Styling applies only when type equals HomeFragment.getCountDownType(); otherwise the
        // layout's default look stays.
        if (type == HomeFragment.getCountDownType()) {
            val colors = intArrayOf(
                Color.parseColor("#ff8534"), Color.parseColor("#ff8534"),
            )
            val background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
            Hour.background = background
            Minute.background = background
            Second.background = background
            Hour.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.pt_13))
            Minute.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.pt_13))
            Second.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.pt_13))
        }
    }

    fun startCountDown() {
        // Cancelling first means a second call replaces the running countdown rather than running
        // two loops that both advance nowTime.
        job?.cancel()
        // Equal times still start the loop, which shows zeros and fires onFinish after the first
        // second.
        if (destTime < nowTime) return
        job = launch {

            // The first value appears only after one second, so the views keep their earlier text
            // until then.
            delay(1000L)

            repeat(Int.MAX_VALUE) {

                val time = (destTime - nowTime)
                Log.d("CountDownView", "destTime${destTime} : nowTime = ${nowTime} : diffTime = $time")
                // Once the remaining time reaches zero, onFinish fires once and the loop
                // ends after the zeros are shown.
                val adjustedTime = if (time <= 0L) {
                    callback?.onFinish()
                    0L
                } else {
                    time
                }
                // nowTime is a public var advanced here, so setting it from outside while the loop
                // runs changes the remaining time on the next tick.
                nowTime += intervalTime

                val formatDuring = formatTime(adjustedTime)
                Log.d("CountDownView", "timeStr${formatDuring}")
                val timeArr = formatDuring.split(":")

                var h: String

                // SimpleDateFormat uses the default time zone and its HH pattern wraps at a day,
                // so hours and minutes are taken from the remaining seconds directly.
                // For example, 3725 s gives "01" hours and "02" minutes.
                val hour = adjustedTime / 3600
                // Hours are not capped at a day, so 450000 s gives "125".
                h = if (hour < 10)
                    "0$hour"
                else
                    "$hour"

                Hour.text = h
                Minute.text = (adjustedTime / 60 % 60).toString().padStart(2, '0')
                // Seconds come from the third field of the "HH:mm:ss" string.
                Second.text = timeArr[2]

                if (adjustedTime == 0L) return@launch

                delay(1000L)
            }
        }
    }

    fun formatTime(ms: Long): String {
        // The argument is multiplied by 1000, so it is taken as seconds.
        return SimpleDateFormat("HH:mm:ss").format(Date(ms * 1000))
    }

    fun stopCountDown() {
        job?.cancel()
    }

    fun destroy() {
        // Cancelling the MainScope makes later launch calls on this view start already cancelled.
        cancel()
        job?.cancel()
    }

    interface Callback {
        fun onFinish()
    }

    companion object
}
