/*
 * Holds at most one MediaPlayer; release stops, resets and frees it, then clears the reference so
 * repeated calls do nothing.
 */
package com.dratavia.abc.audio

import android.media.MediaPlayer

class AudioPlayer {

    private var mediaPlayer: MediaPlayer? = null

    fun release() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AudioPlayer() }
    }

}
