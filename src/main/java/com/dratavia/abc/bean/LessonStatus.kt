/*
 * Groups the integer preview, lesson and homework values, compared by value.
 */
package com.dratavia.abc.bean

data class LessonStatus(
    var preview: Int,
    var lesson: Int,
    var homework: Int
)
