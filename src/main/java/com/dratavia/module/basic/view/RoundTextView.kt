/*
 * Builds a text view whose background comes from styled attributes. By default it is a rounded
 * gradient, with optional solid colors for the disabled, pressed and selected states, all sharing
 * one corner and stroke setup. The init block builds these drawables, using createColorDrawable
 * for the state colors, and installs them as a single state list. applyBackground later replaces
 * that list with one solid shape. When a blur radius is set, onSizeChanged sizes the glow
 * rectangle and onDraw paints it while the view is enabled.
 */
package com.dratavia.module.basic.view

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.dratavia.module.basic.R

class RoundTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * -1 means unset; corners then come from the four per-corner fields instead of one uniform
     * radius.
     */
    private val cornerRadius: Float
    private val blurRadius: Float
    private val topLeftRadius: Float
    private val topRightRadius: Float
    private val bottomLeftRadius: Float
    private val bottomRightRadius: Float
    private val strokeWidth: Int
    private val strokeColor: Int
    private val blurPaint: Paint = Paint()
    private val bounds: RectF = RectF()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView)

        val selectedColor = a.getColor(R.styleable.RoundTextView_rtv_color_selected, 0)
        val pressColor = a.getColor(R.styleable.RoundTextView_rtv_color_press, 0)
        val disableColor = a.getColor(R.styleable.RoundTextView_rtv_color_disable, 0)

        val normalColor = a.getColor(R.styleable.RoundTextView_rtv_color, Color.WHITE)
        // A comma-separated list parsed by Color.parseColor, for example "#FF0000,#0000FF";
        // entries are not trimmed, and an unparseable entry makes parseColor throw.
        val colorsStr = a.getString(R.styleable.RoundTextView_rtv_colors)
        // 0 gives a top-to-bottom gradient; any other value, including the default 1, gives
        // left-to-right.
        val oritation = a.getInteger(R.styleable.RoundTextView_rtv_colors_oritation, 1)
        cornerRadius = a.getDimension(R.styleable.RoundTextView_rtv_radius, -1F)
        blurRadius = a.getDimension(R.styleable.RoundTextView_rtv_radius_blur, -1F)
        topLeftRadius = a.getDimension(R.styleable.RoundTextView_rtv_radius_top_left, 0f)
        topRightRadius = a.getDimension(R.styleable.RoundTextView_rtv_radius_top_right, 0f)
        bottomLeftRadius = a.getDimension(R.styleable.RoundTextView_rtv_radius_bottom_left, 0f)
        bottomRightRadius = a.getDimension(R.styleable.RoundTextView_rtv_radius_bottom_right, 0f)
        strokeColor = a.getColor(R.styleable.RoundTextView_rtv_stroke_color, Color.WHITE)
        strokeWidth = a.getDimension(R.styleable.RoundTextView_rtv_stroke_width, 0f).toInt()

        a.recycle()

        val grdnt = GradientDrawable(if (oritation == 0) GradientDrawable.Orientation.TOP_BOTTOM else GradientDrawable.Orientation.LEFT_RIGHT,
                if (colorsStr.isNullOrEmpty()) intArrayOf(normalColor, normalColor) else colorsStr!!.split(",").map { Color.parseColor(it) }.toIntArray())
        // cornerRadii takes an x,y pair per corner in the order top-left, top-right, bottom-right,
        // bottom-left; top-left 8 with the rest 0 gives [8,8,0,0,0,0,0,0].
        if (cornerRadius != -1F)
            grdnt.cornerRadius = cornerRadius
        else grdnt.cornerRadii = floatArrayOf(topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius)
        if (strokeWidth > 0) grdnt.setStroke(strokeWidth, strokeColor)

        val stateList = StateListDrawable()
        // States match in insertion order and the first hit wins, so a disabled view that is
        // pressed shows the disabled color. A color of 0 skips its state, so fully transparent
        // cannot be chosen.
        if (disableColor != 0) stateList.addState(intArrayOf(-android.R.attr.state_enabled), createColorDrawable(disableColor))//不可点击
        if (pressColor != 0) stateList.addState(intArrayOf(android.R.attr.state_pressed), createColorDrawable(pressColor))//某些控件被按下时有用，可作为交互反馈
        if (selectedColor != 0) stateList.addState(intArrayOf(android.R.attr.state_selected), createColorDrawable(selectedColor))//有用与复选框，单选框等，可用来显示选中或没选中两种状态
        // This entry matches any state, so a view with none of the states above shows
        // the gradient.
        stateList.addState(intArrayOf(), grdnt)//兜底，其他状态

        background = stateList

        if (blurRadius != -1F) {
            blurPaint.color = normalColor
            blurPaint.style = Paint.Style.FILL
            blurPaint.maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER)
        }
    }

    /**
     * Uses the same corners and stroke as the gradient, so a state change alters only the fill
     * color.
     */
    private fun createColorDrawable(color: Int): Drawable {
        val grdnt = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(color, color))
        if (cornerRadius != -1F)
            grdnt.cornerRadius = cornerRadius
        else grdnt.cornerRadii = floatArrayOf(topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius)
        if (strokeWidth > 0) grdnt.setStroke(strokeWidth, strokeColor)
        return grdnt
    }

    /**
     * Replaces the whole state list, so the state colors and the gradient stop applying. A
     * non-null radius overrides all corners; stroke overrides the width but keeps the styled
     * stroke color, and stroke = 0 removes the stroke.
     */
    fun applyBackground(color: Int, radius: Float? = null, stroke: Int? = null) {
        val grdnt = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(color, color))
        if (radius != null || cornerRadius != -1F)
            grdnt.cornerRadius = radius ?: cornerRadius
        else grdnt.cornerRadii = floatArrayOf(topLeftRadius, topLeftRadius, topRightRadius, topRightRadius, bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius)
        if ((stroke ?: strokeWidth) > 0) grdnt.setStroke(stroke ?: strokeWidth, strokeColor)
        background = grdnt
    }

    override fun onDraw(canvas: Canvas?) {
        // Painted before super.onDraw so the text lands on top of the glow; the glow is skipped
        // while the view is disabled.
        if (isEnabled && blurRadius != -1F) canvas?.drawRoundRect(bounds, cornerRadius, cornerRadius, blurPaint)
        super.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Insets the glow by half the blur radius at the sides and the full radius at the top;
        // with blur 10 in a 200x60 view the rectangle is (5, 10, 195, 60).
        bounds.set(blurRadius / 2, blurRadius, (measuredWidth - blurRadius / 2), measuredHeight/1F)
    }
}
