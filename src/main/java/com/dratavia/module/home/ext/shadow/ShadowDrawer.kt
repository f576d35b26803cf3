package com.dratavia.module.home.ext.shadow

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Draws a white rounded card with its shadow inside the view's bounds, inset by the blur radius and
 * offset.
 */
object ShadowDrawer {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    @JvmStatic
    fun draw(canvas: Canvas, view: View, config: ShadowConfig) {
        paint.color = Color.WHITE
        paint.setShadowLayer(config.radius, config.dx, config.dy, config.color)
        val rect = RectF(
            config.radius - config.dx.coerceAtMost(0F),
            config.radius - config.dy.coerceAtMost(0F),
            view.width - config.radius - config.dx.coerceAtLeast(0F),
            view.height - config.radius - config.dy.coerceAtLeast(0F)
        )
        canvas.drawRoundRect(rect, config.cornerRadius, config.cornerRadius, paint)
    }
}
