package com.dratavia.abc.bean.pojo

/**
 * A pulse of a picture: scale to rate over duration milliseconds, then back to reduction.
 */
class ZoomEffects(
    var rate: Float,
    var duration: Long,
    var reduction: Float
)
