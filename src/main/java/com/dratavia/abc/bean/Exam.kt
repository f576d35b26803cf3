/*
 * Holds one exam entry: its id, level number and text, finish time, level URL and advice.
 */
package com.dratavia.abc.bean

data class Exam(
    var examId: Int,
    var levelShow: String,
    var finishTime: String,
    var levelUrl: String,
    var level: Int,
    var levelAdvice: String,
)
