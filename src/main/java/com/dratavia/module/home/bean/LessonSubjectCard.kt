/*
 * Immutable subject card whose lesson counts and progress are held as strings, not numbers.
 */
package com.dratavia.module.home.bean

data class LessonSubjectCard(
        val imageUrl : String,
        val allLessonNum : String,
        val engTitle : String,
        val chiTitle : String,
        val pageUrl : String,
        val type : String,
        val landscape : Boolean,
        val learnLessonNum : String,
        val tagImgUrl : String,
        val learningProgress : String,
        val buySituation : String
)
