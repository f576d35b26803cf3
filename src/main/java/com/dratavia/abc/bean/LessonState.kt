/*
 * Holds a lesson's lock, star, start-time, link and usage state.
 */
package com.dratavia.abc.bean

data class LessonState(
    var locked: Boolean,
    var stars : Int?,
    var startTime : Long?,
    var url : String,
    var used : Boolean,
    var grapes : String?
)
