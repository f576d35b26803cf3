/*
 * Contract shared by the two players: createView builds the view to play in, and the other methods
 * control and query playback, with times in milliseconds.
 */
package com.dratavia.abc.singleactivity

import android.content.Context
import android.view.View

internal interface VideoPlayer {
    fun createView(url: String, context: Context, withSubtitle: Boolean): View
    fun isPlaying():Boolean
    fun setSubtitleVisible(visible:Boolean)
    fun seekTo(percent:Int)
    fun start()
    fun pause()
    fun release()
    fun getDuration(): Long
    fun getCurrentPosition():Long
}
