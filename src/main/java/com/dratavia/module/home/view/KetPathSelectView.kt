/*
 * Animates ten filled rounded squares that drift up from the lower half of the view. An infinite,
 * linear four-second ValueAnimator drives them. On every update frame, movePoints shifts each
 * point up by its speed in pixels and the view is invalidated, so speed is measured per frame, not
 * per second. Points are created once on the first usable size and reused afterwards, and the
 * animator is paused for an unusable size and cancelled on detach.
 */
package com.dratavia.module.home.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.home.R
import java.util.Random

/**
 * 向上飘动的光点动画
 */
class KetPathSelectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    /**
     * Pads read a different base size resource than phones.
     */
    private val pointSize = if (AppSession.isPad()) context.dimen(R.dimen.pt_6) else  context.dimen(R.dimen.pt_3)
    private val random = Random()
    private val pointCount = 10
    private val points = ArrayList<KetPoint>()
    private val paint = Paint()
    private var animator = ValueAnimator.ofFloat(0f, 1f)

    init {
        animator.duration = 4000
        animator.addUpdateListener(
            object : ValueAnimator.AnimatorUpdateListener{
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    movePoints()
                    postInvalidate()
                }

            }
        )
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        paint.color = Color.parseColor("#FFF071")
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
    }

    private fun movePoints() {
        for (point in points) {
            point.rectF.top -= point.speed
            point.rectF.bottom -= point.speed
            // Once a point is fully above the top, it jumps back to its starting top, so each
            // point loops in a fixed column.
            if (point.rectF.top < -point.width) {
                point.rectF.top = point.originH
                point.rectF.bottom = point.originH + point.width
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or a height under 2 would leave the random ranges below empty, so the
        // animation pauses instead.
        if (w == 0 || h < 2){
            animator.pause()
            return
        }
        // Points are built only once, so later size changes keep the positions picked for the
        // first size.
        if (points.isEmpty()) {
            for (i in 0 until pointCount) {
                // r is always below 0.9, so alpha ranges from 100 to 237. Example: r = 0.5 with
                // pointSize 6 px gives width 12 px, alpha 177 and a speed of 1.5, 2.0 or 2.5 px
                // per frame.
                val r = random.nextInt(90) /100F
                val width = pointSize + pointSize * r * 2
                // nextInt needs w − width to be at least 1 after truncation, so the view must be
                // wider than the point.
                val left = random.nextInt((w - width).toInt()) /1F
                // The starting top falls within the bottom half of the height.
                val top = h - random.nextInt(h / 2) / 1F
                points.add(
                    KetPoint(
                        RectF(left, top, left + width, top + width),
                        width,
                        (100 + 155 * r).toInt(),
                        1.5F + (random.nextInt(3) * r),
                        top
                    )
                )
            }
        }
        // An animator paused by an earlier unusable size resumes, and one that is not running
        // starts.
        if (animator.isPaused) {
            animator.resume()
        } else if (!animator.isRunning) {
            animator.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This starts the animator only if a usable size is already known; otherwise onSizeChanged
        // starts it.
        if (width != 0 && height >= 2 && !animator.isRunning) {
            animator.start()
        }
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        for (point in points) {
            // Setting alpha after the color replaces the color's alpha for each point, and the
            // corner radius is a quarter of the width.
            paint.alpha = point.alpha
            val radius = point.rectF.width() / 4
            canvas?.drawRoundRect(point.rectF, radius, radius, paint)
        }
    }

    /**
     * @param rectF 坐标
     * @param width 大小
     * @param alpha 透明度
     * @param speed 速度
     * @param originH 原始坐标
     */
    data class KetPoint(val rectF: RectF, val width: Float, val alpha: Int, val speed: Float, val originH:Float)
}
