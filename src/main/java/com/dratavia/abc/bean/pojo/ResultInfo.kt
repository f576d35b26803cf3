package com.dratavia.abc.bean.pojo

/**
 * A judged answer: its score and the number of smiles shown, which may be absent.
 */
class ResultInfo(
    var score: Float,
    var smileNum: Int?
)
