/*
 * Holds a response code, a message and a list of MonthCardData entries.
 */
package com.dratavia.abc.bean

data class MonthCard(
    var code: Int,
    var msg: String,
    var data: List<MonthCardData>
)
