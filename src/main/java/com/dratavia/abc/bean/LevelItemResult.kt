package com.dratavia.abc.bean

/**
 *    desc   : 关卡列表
 */
data class LevelItemResult(
    var code: Int,
    var msg: String,
    var count: Any,
    var data: List<List<LevelItem>>?,//为二维数组
    var drataviaData: List<LevelItem>
)
