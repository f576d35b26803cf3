/*
 * Describes one lesson entry: lessonContent, stars and trialLesson may be null, and every other
 * field must be supplied.
 */
package com.dratavia.abc.bean

data class MainLesson(
    var lessonContent: LessonContent?,
    var stars: String?,
    var courseId: CoursePosition,
    var ctLesson: CTLesson,
    var type: String,
    var status: LessonStatus,
    var locked: Boolean,
    var lessonTag: String,
    var trialLesson: TrialLesson?
)
