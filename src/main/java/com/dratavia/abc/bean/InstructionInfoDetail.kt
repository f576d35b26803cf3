/*
 * Holds a start day as text, a day count, and a logName string.
 */
package com.dratavia.abc.bean

data class InstructionInfoDetail(
        var startDay: String,
        var days: Int,
        var logName: String
)
