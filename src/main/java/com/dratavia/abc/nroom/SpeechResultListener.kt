package com.dratavia.abc.nroom

import com.dratavia.core.Marker

/**
 * Receives each compressed video segment: its file path, its step and its start time.
 */
interface SpeechResultListener : Marker {
    fun onVideoSegment(path: String?, step: Int, startTime: Long)
}
