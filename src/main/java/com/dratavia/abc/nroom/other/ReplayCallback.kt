package com.dratavia.abc.nroom.other

/**
 * Receives replay report data and the exit from a replay.
 */
interface ReplayCallback {
    fun onReplayReport(courseId: String, lessonId: String, duration: Double, reportType: String)
    fun onReplayExit()
}
