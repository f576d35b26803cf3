package com.dratavia.abc.bean.pojo

/**
 * The drop area of a target, when it differs from the target's own rect.
 */
class MatchRange(
    var pos: Pos,
    var size: Size
)
