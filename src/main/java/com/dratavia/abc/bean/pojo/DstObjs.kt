package com.dratavia.abc.bean.pojo

/**
 * A match target.
 */
class DstObjs(
    var id: String,
    var pos: Pos,
    var size: Size,
    var matchRange: MatchRange
)
