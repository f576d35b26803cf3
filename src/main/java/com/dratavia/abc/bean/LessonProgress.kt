/*
 * Three separate flags for a lesson's preview, lesson and homework status; equality compares all
 * three.
 */
package com.dratavia.abc.bean

data class LessonProgress(
    var lessonPreviewStatus: Boolean,
    var lessonStatus: Boolean,
    var lessonHomeworkStatus: Boolean
) {
}
