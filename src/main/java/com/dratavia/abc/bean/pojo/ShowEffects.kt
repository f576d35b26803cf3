package com.dratavia.abc.bean.pojo

/**
 * How a picture comes in; duration in milliseconds may be absent.
 */
class ShowEffects(
    var showEffectsType: String,
    var duration: Int?
)
