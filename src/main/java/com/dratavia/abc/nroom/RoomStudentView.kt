/*
 * Holds the student's video in a 4:3 box with rounded corners. onMeasure fits the largest 4:3
 * rectangle inside the offered size, and onDraw clips drawing to that rectangle with 8 dp corners.
 * After the first layout, a posted step also fixes the layout params to the view's width and three
 * quarters of that width in height.
 */
package com.dratavia.abc.nroom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 学生端画面容器
 * 固定宽高比
 */
class RoomStudentView
@JvmOverloads
constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    // 8 dp converted to pixels; for example, 24 px at density 3.
    private val cornerRadius = 8 * resources.displayMetrics.density
    private val clipPath = Path()
    private val drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        post {
            layoutParams = layoutParams.apply {
                width = this@RoomStudentView.width
                // Inside apply, width is the layoutParams width just set, so a width of 800 px
                // gives a height of 600.
                height = (width / 16f * 12).toInt()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        val aspectRatio = 4f / 3f
        val wf = w.toFloat()
        val hf = h.toFloat()
        val fixedWidth: Int
        val fixedHeight: Int
        // For example, 800x800 gives 1 < 1.33, so the box is 800x600 from the width; 1200x600
        // gives 2, so it is 800x600 from the height.
        if (wf / hf < aspectRatio) {
            fixedWidth = w
            fixedHeight = (wf / aspectRatio).toInt()
        } else {
            fixedWidth = (hf * aspectRatio).toInt()
            fixedHeight = h
        }
        setMeasuredDimension(fixedWidth, fixedHeight)
    }

    override fun onDraw(canvas: Canvas?) {
        // Rebuild the clip from the current size instead of accumulating shapes
        clipPath.reset()
        clipPath.addRoundRect(RectF(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat()),
                FloatArray(8) { cornerRadius }, Path.Direction.CW)
        // Antialiasing and bitmap filtering smooth the curved edge of the clip.
        canvas?.drawFilter = drawFilter
        canvas?.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
