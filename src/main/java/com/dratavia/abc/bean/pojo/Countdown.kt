package com.dratavia.abc.bean.pojo

/**
 * The countdown animation and its sound shown in the last seconds of an interaction.
 */
class Countdown(
    var time: Int,
    var pos: Pos,
    var resourceID: String,
    var audio: Audio
)
