/*
 * Draws a row of page dots on a rounded track, fills the dots up to the current page, and draws a
 * larger thumb with a page label under it. bindPages sets the page count, dot size, dialog and
 * selection callback, then resets to the first page; jumpToPage moves the thumb from outside. A
 * drag starts only when the dialog reports its controls as visible and the press lands on the
 * thumb. Moves snap currentPage to a page, and release reports that page and asks the dialog to
 * schedule hiding.
 */
package com.dratavia.abc.nroom.other

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.dratavia.core.AppSession

/** 回放进度View */
class ReplayProgressView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    //屏幕密度
    private val density = resources.displayMetrics.density
    //画笔
    private val paint = Paint()
    //进度条区域
    private val trackRect = RectF()
    //点半径
    private var dotRadius = 7 * density
    //页数
    private var pageCount = 24
    //页数监听
    private var pageListener: ReplayDialog? = null
    //选中页数监听
    private var onPageSelected: ((Int) -> Unit)? = null
    //区域水平padding
    private val horizontalPadding = 10 * density
    private val textBounds = Rect()
    private val thumbRect = RectF()
    /**
     * This is zero-based; the label shows it plus one, and onPageSelected receives it plus one.
     */
    var currentPage = 0

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val rowY = (measuredHeight / 2).toFloat()

        paint.reset()
        paint.isAntiAlias = true
        paint.color = Color.parseColor("#3e453d")
        canvas?.drawRoundRect(trackRect, dotRadius, dotRadius, paint)

        //距离
        val wid = (measuredWidth - horizontalPadding * 2 - pageCount * (dotRadius * 2)) / (pageCount - 1).coerceAtLeast(1)
        paint.color = Color.parseColor("#707070")
        //绘制默认圆点
        for (i in 0 until pageCount) {
            canvas?.drawCircle(i * (dotRadius * 2 + wid) + dotRadius + horizontalPadding, rowY, dotRadius, paint)
        }

        paint.color = Color.parseColor("#00be3c")
        //绘制进度圆点
        if (currentPage >= 0) {
            for (i in 0..currentPage) {
                canvas?.drawCircle(i * (dotRadius * 2 + wid) + dotRadius + horizontalPadding, rowY, dotRadius, paint)
            }
        }

        //绘制滚动圆点
        paint.color = Color.parseColor("#ffffff")
        // This is the current dot's centre before padding. thumbRect is set only here, so a press
        // before the first draw cannot hit the thumb.
        val thumbX = currentPage * (wid + dotRadius * 2) + dotRadius
        thumbRect.apply {
            left = thumbX - dotRadius * 2 + horizontalPadding
            top = rowY - dotRadius * 2
            right = thumbX + dotRadius * 2 + horizontalPadding
            bottom = rowY + dotRadius * 2
        }
        canvas?.drawCircle(thumbX + horizontalPadding, rowY, dotRadius * 2, paint)


        //绘制滚动文字
        val text = "P${currentPage + 1}"
        paint.textSize = density * 12
        paint.getTextBounds(text, 0, text.length, textBounds)
        // The label is centred under the thumb, with its baseline two radii plus 5dp below the
        // thumb rect's bottom.
        canvas?.drawText(
            text, thumbRect.centerX() - textBounds.width() / 2,
                thumbRect.bottom + dotRadius * 2 + 5 * density, paint
        )
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val x = event?.x ?: 0F
        val y = event?.y ?: 0F

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                //按下
                pageListener?.takeIf {
                    //判断控制栏是否显示
                    it.isControlsVisible()
                            //判断是否点击在了滚动小圆点上
                            && thumbRect.contains(x, y)
                }?.let {
                    //停止计时
                    it.cancelHideTimer()
                    //更改是否选中状态
                    isSelected = true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                //移动
                if (isSelected) {
                    // Maps x to a page by splitting the padded width into pageCount equal slots;
                    // for example, width 400, padding 10 and 24 pages give slots of about 15.83,
                    // so x = 100 gives page 6. The result is then clamped to 0..pageCount-1.
                    currentPage = (x / ((measuredWidth - horizontalPadding * 2) / pageCount)).toInt()
                    if (currentPage > pageCount - 1) {
                        currentPage = pageCount - 1
                    }
                    if (currentPage < 0) {
                        currentPage = 0
                    }
                }
            }


            MotionEvent.ACTION_UP -> {
                //松开
                if (isSelected) {
                    onPageSelected?.invoke(currentPage + 1)
                    //开始计时关闭
                    pageListener?.scheduleHide()
                }
                // Cleared on every release, whether or not a drag was active.
                isSelected = false
            }
        }
        // Redraws after every event and returns true, so the view keeps receiving the rest of the
        // gesture after ACTION_DOWN.
        invalidate()
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the dialog and callback references once the view leaves the window.
        pageListener = null
        onPageSelected = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The track spans the padded width and is one dot diameter tall, centred vertically; it
        // uses the dotRadius current at measure time.
        trackRect.apply {
            left = horizontalPadding
            top = (height / 2) - dotRadius
            right = width - horizontalPadding
            bottom = (height / 2) + dotRadius
        }
    }

    fun bindPages(dialog: ReplayDialog?, pages: Int, selected: (Int) -> Unit) {
        val view = this

        pageCount = pages
        // Only this case changes dotRadius here; in all other cases the radius already held is
        // kept.
        if (pages > 30F && !AppSession.isPad()) {
            dotRadius = 5 * density
        }
        pageListener = dialog
        currentPage = 0
        onPageSelected = selected
        view.invalidate()
    }

    fun jumpToPage(page: Int) {
        currentPage = page
        invalidate()
    }
}
