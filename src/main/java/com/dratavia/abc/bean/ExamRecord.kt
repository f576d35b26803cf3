/*
 * Pairs an exam URL and an integer state with a list of Exam entries.
 */
package com.dratavia.abc.bean

data class ExamRecord(
    var examUrl: String,
    var levelExamRecord: List<Exam>,
    var state: Int,
)
