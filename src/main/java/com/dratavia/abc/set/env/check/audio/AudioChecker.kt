/*
 * Builds the tone in memory as a sine wave, loads it into a static AudioTrack and checks the
 * elapsed time every 100 ms until the tone's length has passed or running turns false. Progress
 * goes out as a percentage from 0 to 100. onResult carries running, so a check that was stopped
 * reports false. An interrupt sends only a message and no result, while any other failure sends
 * the exception and false. The track is released in every case.
 */
package com.dratavia.abc.set.env.check.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.dratavia.abc.set.env.check.CheckCallback
import com.dratavia.abc.set.env.check.CheckTask

/**
 * Plays a short test tone through the speaker; the result tells whether the whole tone was
 * played. Whether it was heard is asked of the user by the screen.
 */
class AudioChecker : CheckTask<CheckCallback<Boolean>>() {

    companion object {
        private const val sampleRate = 16000
        private const val toneHz = 1000.0
        private const val durationMs = 1500
    }

    override fun attach(callback: CheckCallback<*>?) {
        @Suppress("UNCHECKED_CAST")
        this.callback = callback as CheckCallback<Boolean>?
    }

    override fun doCheck() {
        callback?.onMessage("Audio")
        // 1500 ms at 16000 Hz gives 24000 samples, which is 48000 bytes.
        val samples = sampleRate * durationMs / 1000
        // 16-bit little-endian PCM, written as bytes
        val tone = ByteArray(samples * 2)
        for (i in 0 until samples) {
            // The amplitude is 60% of full scale, so v always fits in a signed 16-bit sample.
            val v = (Math.sin(2 * Math.PI * toneHz * i / sampleRate) * Short.MAX_VALUE * 0.6).toInt()
            tone[2 * i] = v.toByte()
            tone[2 * i + 1] = (v shr 8).toByte()
        }
        var track: AudioTrack? = null
        try {
            track = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, samples * 2, AudioTrack.MODE_STATIC)
            track.write(tone, 0, tone.size)
            track.play()
            val begin = System.currentTimeMillis()
            var elapsed = 0L
            while (running && elapsed < durationMs) {
                Thread.sleep(100)
                elapsed = System.currentTimeMillis() - begin
                // For example, 750 ms gives 50. The last poll can pass 1500 ms, so the value is
                // capped at 100.
                callback?.onProgress((elapsed * 100 / durationMs).coerceAtMost(100), true)
            }
            callback?.onResult(running)
        } catch (e: InterruptedException) {
            callback?.onProgress("AudioChecker has Interrupted", false)
        } catch (e: Exception) {
            callback?.onProgress(e, false)
            callback?.onResult(false)
        } finally {
            track?.release()
        }
    }
}
