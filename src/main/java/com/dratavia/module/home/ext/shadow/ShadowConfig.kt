package com.dratavia.module.home.ext.shadow

import android.graphics.Color

/**
 * Shadow drawn by ShadowDrawer around a view: colour, blur radius, offset and corner radius (px).
 */
data class ShadowConfig(
    val color: Int = Color.parseColor("#33000000"),
    val radius: Float = 0F,
    val dx: Float = 0F,
    val dy: Float = 0F,
    val cornerRadius: Float = 0F
)
