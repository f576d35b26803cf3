/*
 * Builds the view's background from styled attributes. The fill is a gradient from one colour or
 * from a comma-separated colour list. Corners use either one radius or four per-corner radii. A
 * stroke is added when its width is positive. A separate fill for the disabled state is added when
 * one is given. Everything goes into a StateListDrawable keyed on state_enabled. The radius and
 * stroke are kept in fields so createDisabledDrawable can reuse them.
 */
package com.dratavia.module.basic.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.View
import com.dratavia.module.basic.R

class BasicRoundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * -1 means no uniform radius was given, so the per-corner radii apply.
     */
    private var cornerRadius: Float = -1F
    private var strokeColor = 0
    private var strokeWidth = 0

    init {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.BasicRoundView)
        val color = typeArray.getColor(R.styleable.BasicRoundView_brv_color, Color.WHITE)
        val colorDisable = typeArray.getColor(R.styleable.BasicRoundView_brv_color_disable, 0)
        val colors = typeArray.getString(R.styleable.BasicRoundView_brv_colors)
        // 0 selects TOP_BOTTOM; any other value, including the default 1, selects LEFT_RIGHT.
        val colorsOritation = typeArray.getInteger(R.styleable.BasicRoundView_brv_colors_oritation, 1)
        cornerRadius = typeArray.getDimension(R.styleable.BasicRoundView_brv_radius, -1F)
        val cornerRadiusTopLeft = typeArray.getDimension(R.styleable.BasicRoundView_brv_radius_top_left, 0F)
        val cornerRadiusTopRight = typeArray.getDimension(R.styleable.BasicRoundView_brv_radius_top_right, 0F)
        val cornerRadiusBottomLeft = typeArray.getDimension(R.styleable.BasicRoundView_brv_radius_bottom_left, 0F)
        val cornerRadiusBottomRight = typeArray.getDimension(R.styleable.BasicRoundView_brv_radius_bottom_right, 0F)
        strokeColor = typeArray.getColor(R.styleable.BasicRoundView_brv_stroke_color, Color.WHITE)
        strokeWidth = typeArray.getDimension(R.styleable.BasicRoundView_brv_stroke_width, 0F).toInt()
        typeArray.recycle()
        val gradientDrawable = GradientDrawable(
            if (colorsOritation == 0) GradientDrawable.Orientation.TOP_BOTTOM else GradientDrawable.Orientation.LEFT_RIGHT,
            if (colors.isNullOrEmpty()) {
                // A single colour is repeated because the gradient takes an array. For example,
                // "#FF0000,#0000FF" becomes two ints through Color.parseColor, which throws
                // IllegalArgumentException for an entry it cannot parse.
                intArrayOf(color, color)
            } else {
                colors.split(",").map { Color.parseColor(it) }.toIntArray()
            })
        if (cornerRadius != -1F) {
            gradientDrawable.cornerRadius = cornerRadius
        } else {
            // Eight values, as x/y pairs for top-left, top-right, bottom-right and bottom-left.
            // Each corner uses the same x and y, so the corners are circular.
            gradientDrawable.cornerRadii = floatArrayOf(
                cornerRadiusTopLeft,
                cornerRadiusTopLeft,
                cornerRadiusTopRight,
                cornerRadiusTopRight,
                cornerRadiusBottomRight,
                cornerRadiusBottomRight,
                cornerRadiusBottomLeft,
                cornerRadiusBottomLeft
            )
        }
        // The stroke colour defaults to white, but no stroke is drawn unless brv_stroke_width is
        // positive.
        if (strokeWidth > 0) {
            gradientDrawable.setStroke(strokeWidth, strokeColor)
        }
        val stateListDrawable = StateListDrawable()
        // A colour of 0 means no disabled fill, so fully transparent black can't be chosen as one.
        if (colorDisable != 0) {
            // The disabled entry is added before the enabled one; StateListDrawable uses the first
            // entry whose states match.
            stateListDrawable.addState(
                intArrayOf(-android.R.attr.state_enabled),
                createDisabledDrawable(colorDisable)
            )
        }
        stateListDrawable.addState(
            intArrayOf(android.R.attr.state_enabled),
            gradientDrawable
        )
        background = stateListDrawable
    }

    /**
     * A solid fill in `color` that copies the uniform radius and the stroke from the fields;
     * per-corner radii are not read here.
     */
    private fun createDisabledDrawable(color: Int): Drawable {
        val gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(color, color)
        )
        if (cornerRadius != -1F) {
            gradientDrawable.cornerRadius = cornerRadius
        }
        if (strokeWidth > 0) {
            gradientDrawable.setStroke(strokeWidth, strokeColor)
        }
        return gradientDrawable
    }

}
