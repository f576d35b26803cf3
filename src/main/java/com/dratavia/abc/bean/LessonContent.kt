/*
 * Data holder for a lesson's image, title and a start time that may be absent.
 */
package com.dratavia.abc.bean

import java.util.Date

data class LessonContent(
        var image: String,
        var title: String,
        var startTime: Date?

)
