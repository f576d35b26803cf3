/*
 * Holds a response's code, message, untyped lesson payload, source and message type.
 */
package com.dratavia.abc.module.step.bean

data class StepLessonLesson(
    var code: Int,
    var msg: String?,
    var lesson: Any?,
    var from: String?,
    var msgType: String?
)
