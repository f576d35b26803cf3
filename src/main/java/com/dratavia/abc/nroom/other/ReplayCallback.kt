/*
 * Defines the replay callbacks: a timed, tagged and typed report carrying string data, and an exit
 * signal.
 */
package com.dratavia.abc.nroom.other

interface ReplayCallback {
    fun onReplayReport(tag: String, type: String, time: Double, data: String)
    fun onReplayExit()
}
