/*
 * Works out a card's content padding from its shadow size and corner radius, adding the corner
 * inset only when corner overlap is prevented.
 */
package com.sollavel.wmzx.customcardview.library

/**
 * 卡片内容离边缘的距离：阴影的宽度，再加上（preventCornerOverlap 时）圆角弧线在角上让出的部分，
 * 使内容不压到圆角外。阴影往下落，竖直方向多留一半。
 */
object PaddingCalculator {
    private val COS_45 = Math.cos(Math.toRadians(45.0)).toFloat()

    fun calculateHorizontalPadding(shadowSize: Float, radius: Float, preventCornerOverlap: Boolean): Float {
        return shadowSize + cornerInset(radius, preventCornerOverlap)
    }

    fun calculateVerticalPadding(shadowSize: Float, radius: Float, preventCornerOverlap: Boolean): Float {
        return shadowSize * 1.5f + cornerInset(radius, preventCornerOverlap)
    }

    private fun cornerInset(radius: Float, preventCornerOverlap: Boolean): Float {
        // 1 - cos 45° is about 0.293, so a radius of 10 insets about 2.93; with shadowSize 4 the
        // horizontal padding is 6.93 and the vertical padding 6 + 2.93 = 8.93.
        return if (preventCornerOverlap) (1 - COS_45) * radius else 0f
    }
}
