/*
 * Answer record where answers and answer2s may be null, unlike InteractionType and subjectID.
 */
package com.dratavia.abc.bean

data class AnswerDetail(var InteractionType: String, var subjectID: String, var answers: List<String>?,var answer2s: List<String>?)
