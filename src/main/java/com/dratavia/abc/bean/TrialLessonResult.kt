/*
 * Response wrapper holding a numeric code, a message and the trial lesson data.
 */
package com.dratavia.abc.bean

data class TrialLessonResult (
    var code: Int,
    var msg: String,
    var data: TrialLessonResultData
)
