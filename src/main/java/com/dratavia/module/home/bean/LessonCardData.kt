/*
 * Pairs a dateTitle and date with a list of LessonCard entries.
 */
package com.dratavia.module.home.bean

data class LessonCardData(
        val dateTitle: String,
        val date: Long,
        val cardVOs: List<LessonCard>
)
