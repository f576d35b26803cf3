package com.dratavia.abc.bean.pojo

/**
 * A match source: the image that is dragged, or tapped by its headphone in the audio game.
 */
class SrcObjs(
    var id: String,
    var bigImage: String,
    var bigImageSize: Size,
    var audio: String,
    var headPhone: String
)
