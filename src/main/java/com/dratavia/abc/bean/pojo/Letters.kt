package com.dratavia.abc.bean.pojo

/**
 * A letter to trace; pointsID names the file of its stroke points. isSuccess is run state.
 */
class Letters(
    var pos: Pos,
    var size: Size,
    var pointsID: String,
    var isSuccess: Boolean
)
