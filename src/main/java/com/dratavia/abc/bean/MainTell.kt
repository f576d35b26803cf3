/*
 * Groups one unit's lesson list with its level, unit and lesson counters, all of them mutable.
 */
package com.dratavia.abc.bean

data class MainTell(
    var unit_name: String,
    var code: Int,
    var lessons: List<MainLesson>,
    var level: Int,
    var unit: Int,
    var LessonNum: Int,
    var learnLessonNum: Int,
    var availableLessonNum: Int,
    var residueCourseNum: Int
)
