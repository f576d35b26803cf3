package com.dratavia.module.home.ext

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import com.dratavia.module.home.R

/**
 * Gives the Ex views a rounded background from the brv_* attributes (colour, radius, stroke).
 * A view that sets none of brv_color and brv_radius keeps its own background.
 */
object ViewStyler {

    @JvmStatic
    fun applyStyle(view: View, context: Context, attrs: AttributeSet?) {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.BasicRoundView)
        if (typeArray.hasValue(R.styleable.BasicRoundView_brv_color) || typeArray.hasValue(R.styleable.BasicRoundView_brv_radius)) {
            val drawable = GradientDrawable()
            drawable.setColor(typeArray.getColor(R.styleable.BasicRoundView_brv_color, Color.TRANSPARENT))
            drawable.cornerRadius = typeArray.getDimension(R.styleable.BasicRoundView_brv_radius, 0F)
            val strokeWidth = typeArray.getDimension(R.styleable.BasicRoundView_brv_stroke_width, 0F).toInt()
            if (strokeWidth > 0) {
                drawable.setStroke(strokeWidth, typeArray.getColor(R.styleable.BasicRoundView_brv_stroke_color, Color.WHITE))
            }
            view.background = drawable
        }
        typeArray.recycle()
    }
}
