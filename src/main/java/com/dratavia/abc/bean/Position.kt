package com.dratavia.abc.bean

/**
 * 当前组件在屏幕上的位置坐标
 */
data class Position(
    var left: Float,
    var top: Float
)
