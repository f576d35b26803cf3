/*
 * Trial lesson payload with an optional cid, a trial URL and a landscape flag.
 */
package com.dratavia.abc.bean

data class TrialLessonResultData (
    var cid: String?,

    var trialURL: String,

    var landscape: Boolean
)
