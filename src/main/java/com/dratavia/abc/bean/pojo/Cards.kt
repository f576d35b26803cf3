package com.dratavia.abc.bean.pojo

/**
 * A card of the flip game.
 */
class Cards(
    var id: String,
    var audio: String,
    var pos: Pos,
    var size: Size,
    var image: String,
    var back_image: String
)
