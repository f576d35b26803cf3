/*
 * Pairs a medal id and name with an integer gainFlg value.
 */
package com.dratavia.abc.bean

data class MedalInfo(
    var medalId: Int,
    var medalName: String,
    var gainFlg: Int
)
