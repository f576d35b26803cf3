/*
 * The drawable paints a rounded rectangle in the colour that its ColorStateList gives for the
 * current state, and gives the same shape as its outline. rect and outlineRect are rebuilt
 * whenever the bounds, the radius settings or paddingWidth change. With useCompatPadding, the
 * rectangle is inset by the amounts PaddingCalculator derives from paddingWidth, radius and
 * preventCornerOverlap. State changes repaint only when the colour actually differs.
 */
package com.sollavel.wmzx.cardviewlibrary.impl

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.annotation.RequiresApi
import com.sollavel.wmzx.customcardview.library.PaddingCalculator

/**
 * 卡片背景：按颜色填充的圆角矩形，轮廓也是这个圆角矩形（elevation 的阴影和裁剪都用它）。
 * useCompatPadding 时矩形向内缩进阴影所占的距离。
 */
@RequiresApi(21)
class RoundRectDrawable(backgroundColor: ColorStateList, cornerRadius: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val outlineRect = Rect()
    private var colors: ColorStateList = backgroundColor
    private var useCompatPadding = false
    private var preventCornerOverlap = true

    var radius: Float = cornerRadius
        private set

    /** 阴影的宽度 */
    var paddingWidth: Float = 0f
        set(value) {
            // A new shadow width moves the inset rectangle at once, so the next draw and outline
            // use it.
            field = value
            updateBounds(bounds)
            invalidateSelf()
        }

    val color: ColorStateList
        get() = colors

    init {
        setColor(backgroundColor)
    }

    fun setColor(color: ColorStateList?) {
        colors = color ?: ColorStateList.valueOf(Color.TRANSPARENT)
        // The colour is chosen for the drawable's current state, falling back to the list's
        // default colour.
        paint.color = colors.getColorForState(state, colors.defaultColor)
        invalidateSelf()
    }

    fun setRadius(radius: Float, useCompatPadding: Boolean, preventCornerOverlap: Boolean) {
        this.radius = radius
        this.useCompatPadding = useCompatPadding
        this.preventCornerOverlap = preventCornerOverlap
        // A new radius can change the compat inset, so the rectangle is recomputed before
        // redrawing.
        updateBounds(bounds)
        invalidateSelf()
    }

    private fun updateBounds(bounds: Rect) {
        rect.set(bounds)
        if (useCompatPadding) {
            rect.inset(PaddingCalculator.calculateHorizontalPadding(paddingWidth, radius, preventCornerOverlap),
                PaddingCalculator.calculateVerticalPadding(paddingWidth, radius, preventCornerOverlap))
        }
        // Outline needs an integer Rect. Each edge is rounded to the nearest pixel, so 10.5f
        // becomes 11.
        rect.round(outlineRect)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updateBounds(bounds)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    override fun getOutline(outline: Outline) {
        outline.setRoundRect(outlineRect, radius)
    }

    override fun isStateful(): Boolean = colors.isStateful || super.isStateful()

    override fun onStateChange(state: IntArray): Boolean {
        val newColor = colors.getColorForState(state, colors.defaultColor)
        // Returning false for an unchanged colour tells the caller no redraw is needed.
        if (newColor == paint.color) return false
        paint.color = newColor
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * Reported as translucent, since the corners outside the rounded rectangle are left unpainted.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
