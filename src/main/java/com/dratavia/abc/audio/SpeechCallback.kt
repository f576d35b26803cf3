/*
 * Declares listener hooks for recognition end, WAV path, PCM bytes and deferred start.
 */
package com.dratavia.abc.audio

interface SpeechCallback {
    fun asrFinish()

    fun wavPath(wavPath: String?)

    fun onPCM(data: ByteArray)

    fun readyToStart(start: () -> Unit)
}
