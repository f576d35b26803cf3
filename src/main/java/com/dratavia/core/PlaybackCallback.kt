package com.dratavia.core

/**
 * Declares three no-argument callbacks for start, stop and completion events.
 */
interface PlaybackCallback {
    fun onStart()
    fun onStop()
    fun onComplete()
}
