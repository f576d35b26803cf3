/*
 * Draws a 12 dp wide column of labels near the right edge and reports the index of the label a
 * finger presses or slides over. setData runs on a posted message so measured sizes are available;
 * it stores the labels, sizes the column at 16 dp per item, centers it vertically and builds the
 * drawing and touch rectangles that onDraw and dispatchTouchEvent read. A touch sequence is
 * accepted only when it starts inside touchRect.
 */
package com.dratavia.abc.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 侧边名称选择条View
 */
class NameBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var height : Float = 0f
    val density: Float

    /**
     * 数据集
     */
    private val items = ArrayList<String>()
    private var backgroundRect: RectF? = null
    private val barWidth: Float

    /**
     * 画笔
     */
    val paint = Paint()
    /**
     * 文字边界
     */
    val textRect = Rect()
    /**
     * 点击范围
     */
    private var touchRect: RectF? = null
    /**
     * 选中事件回调
     */
    private var selectListener: ((Int) -> Unit)? = null

    init {
        val resources = context.resources
        density = resources.displayMetrics.density
        barWidth = 12 * density
    }


    /**
     * 设置数据
     */
    fun setData(
        data: List<String>,
        select: (Int) -> Unit) {
        post {
            selectListener = select
            //保存数据
            items.clear()
            items.addAll(data)
            //保存高度
            height = data.size * 16 * density
            val measHeight = measuredHeight
            val measWidth = measuredWidth
            // The column sits 5 dp in from the right edge and is centered vertically; e.g. 4 items
            // at density 2 give height 128 px, so in an 800 px view t = (800 - 128) / 2 = 336.
            val l = measWidth - getWidth_2() - 5 * density
            val t = (measHeight - getHeight_2()) / 2
            val r = measWidth - 5 * density
            val b = t + getHeight_2()
            backgroundRect = RectF(l, t, r, b)
            // touchRect extends to the full width, so the 5 dp margin also accepts touches.
            touchRect = RectF(l, t, measWidth.toFloat(), b)
            invalidate()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        paint.reset()
        paint.color = Color.parseColor("#00000000")
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        //在背景矩阵里画一个圆角矩阵表
        if (backgroundRect != null) {
            canvas?.drawRoundRect(backgroundRect!!, barWidth / 2, barWidth / 2, paint)
            var y = backgroundRect!!.top
            paint.color = Color.parseColor("#BEB9C4")
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textSize = 11 * density
            val size = items.size
            for (i in 0 until size) {
                val text = items[i]
                paint.getTextBounds(text, 0, text.length, textRect)
                // Each baseline moves down by (height - 7 dp) / item count, so the first one sits
                // a full step below the top; 4 items at density 2 step by (128 - 14) / 4 = 28.5
                // px.
                y += (height - 7 * density) / items.size
                val x = (barWidth - textRect.width()) / 2
                canvas?.drawText(text, backgroundRect!!.left + x, y, paint)
            }
        }
    }

    fun getWidth_2(): Float {
        return barWidth
    }

    fun getHeight_2(): Float {
        return height
    }

    fun setHeight(height: Float) {
        this.height = height;
    }

    /**
     * Returning true for ACTION_DOWN only inside touchRect is what lets later MOVE and UP events
     * arrive. Those report (y - top) / 16 dp truncated toward zero, once per event even for an
     * unchanged index; the step stays 16 dp even after setHeight, and a finger less than 16 dp
     * above the top still maps to 0.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                return touchRect?.contains(event.x, event.y) ?: false
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                if (touchRect != null) {
                    val index = ((event.y - touchRect!!.top) / (16 * density)).toInt()
                    if (index >= 0 && index < items.size) {
                        selectListener?.invoke(index)
                    }
                }
            }
            else -> {
                return super.dispatchTouchEvent(event)
            }
        }
        return true
    }
}
