/*
 * Carries an integer code, nullable text fields, an optional LessonInfo and TrialInfo, and a
 * non-null residueCourseNum count.
 */
package com.dratavia.abc.bean

data class Lesson(
        var code: Int,
        var msg: String?,
        var title: String?,
        var image: String?,
        var cid: String?,
        var info: LessonInfo?,
        var trial_info: TrialInfo?,
        var residueCourseNum: Int
)
