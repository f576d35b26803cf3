/*
 * Carries a numeric code plus a nullable message, lesson, from and msgType.
 */
package com.dratavia.abc.bean

data class LessonLesson(var code: Int,
                        var msg: String?,
                        var lesson: LessonSource?,
                        var from: String?,
                        var msgType: String?)
