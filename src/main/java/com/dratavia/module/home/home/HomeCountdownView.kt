/*
 * Counts down a number of seconds shown as three rounded boxes holding hours, minutes and seconds.
 * setAllTime starts a main-thread coroutine that rewrites timeArray once a second and requests a
 * redraw. onDraw only reads timeArray. The job is cancelled by the next setAllTime or when the
 * view leaves the window.
 */
package com.dratavia.module.home.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.dratavia.abc.extensions.dimen
import com.dratavia.module.home.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HomeCountdownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val paint = Paint()
    private val rectRect = RectF()

    private val bgColor = Color.parseColor("#9A3E00")
    private val radius: Float = context.dimen(R.dimen.pt_4)
    private val dotSize: Float = context.dimen(R.dimen.pt_12)
    private val textSize: Float = context.dimen(R.dimen.pt_14)

    private val textRect = Rect()
    private var timeArray = arrayOf("00","00","00")

    /**
     * Invoked once from the coroutine when the count reaches zero.
     */
    private var countDownEnd: (() -> Unit)? = null

    private var allTime = 0

    fun getCountDownEnd(): (() -> Unit)? = countDownEnd

    fun setCountDownEnd(value: (() -> Unit)?) {
        countDownEnd = value
    }

    fun getAllTime(): Int = allTime

    fun setAllTime(value: Int) {
        allTime = value
        // Cancelling first keeps a single loop decrementing allTime.
        countdownJob?.cancel()
        countdownJob = MainScope().launch {
            while (isActive) {
                // For example, 3725 seconds gives 01, 02 and 05. Hours are not wrapped, so 360000
                // gives "100".
                timeArray[0] = "%02d".format(allTime / (60 * 60))
                timeArray[1] = "%02d".format((allTime / 60) % 60)
                timeArray[2] = "%02d".format(allTime % 60)
                postInvalidate()
                allTime--
                delay(1000)
                // The check runs after the decrement and the delay, so a start of 1 shows 00:00:01
                // for a second and then fires countDownEnd without drawing 00:00:00.
                if (allTime<=0) {
                    countDownEnd?.invoke()
                    break
                }
            }
        }
    }

    private var countdownJob: Job? = null

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        countdownJob?.cancel()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        //计算三个矩形宽度，以及冒号长度
        paint.reset()
        paint.isAntiAlias = true
        paint.color = bgColor
        paint.textAlign = Paint.Align.CENTER
        // Each box is a square as tall as the view, and the leftover width is split into two gaps:
        // a 300 by 60 view gives padding 60 and boxes at x 0, 120 and 240.
        val padding = (measuredWidth - measuredHeight * 3) / 2f
        var left = 0f
        val size = measuredHeight
        (0..2).forEach { index ->

            rectRect.set(left, 0f, left + size, size.toFloat())
            left += size + padding
            canvas?.drawRoundRect(rectRect, radius, radius, paint)

            //绘制字
            paint.color = Color.WHITE
            paint.textSize = textSize
            paint.typeface = Typeface.DEFAULT
            val text = timeArray.getOrElse(index) { "00" }
            paint.getTextBounds(text, 0, text.length, textRect)
            // Adding half the text bounds height to the box's middle puts the digits roughly
            // centred vertically.
            canvas?.drawText(text, rectRect.centerX(), rectRect.height() / 2 + textRect.height() / 2, paint)

            //绘制冒号
            paint.color = bgColor
            paint.textSize = dotSize
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.getTextBounds(":", 0, 1, textRect)
            canvas?.drawText(":", rectRect.right + padding / 2, rectRect.height() / 2 + textRect.height() / 2, paint)
        }
    }
}
