/*
 * Opens an AudioRecord and reads 16-bit samples in a loop for durationMs. Each read's peak sample
 * becomes a volume from 0 to 100, which is sent as progress and kept as maxVolume. If the loop
 * ends while the check is still running, the result compares maxVolume with passVolume; a stopped
 * check sends no result. Failures other than an interrupt send the exception and a failed result.
 * The recorder is stopped and released in every case.
 */
package com.dratavia.abc.set.env.check.mic

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.dratavia.abc.set.env.check.CheckCallback
import com.dratavia.abc.set.env.check.CheckTask

/**
 * Records from the microphone for a few seconds and reports the loudness of each read (0..100)
 * as progress; the microphone passes when some read was louder than the threshold.
 */
class MicChecker : CheckTask<CheckCallback<MicChecker.MicResult>>() {

    companion object {
        private const val sampleRate = 16000
        private const val durationMs = 3000
        private const val passVolume = 10
    }

    override fun attach(callback: CheckCallback<*>?) {
        @Suppress("UNCHECKED_CAST")
        this.callback = callback as CheckCallback<MicResult>?
    }

    override fun doCheck() {
        callback?.onMessage("Mic")
        var record: AudioRecord? = null
        var maxVolume = 0
        try {
            val bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(sampleRate / 5)
            record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            record.startRecording()
            val buffer = ShortArray(bufferSize / 2)
            val begin = System.currentTimeMillis()
            while (running && System.currentTimeMillis() - begin < durationMs) {
                val read = record.read(buffer, 0, buffer.size)
                // An empty or error read waits 50 ms and tries again, still within the time limit.
                if (read <= 0) {
                    Thread.sleep(50)
                    continue
                }
                var peak = 0
                for (i in 0 until read) peak = maxOf(peak, Math.abs(buffer[i].toInt()))
                // For example, a peak of 3277 gives 3277 * 100 / 32767 = 10, just enough to pass.
                val volume = peak * 100 / Short.MAX_VALUE
                maxVolume = maxOf(maxVolume, volume)
                callback?.onProgress(volume, true)
            }
            if (running) callback?.onResult(MicResult(maxVolume, maxVolume >= passVolume))
        } catch (e: InterruptedException) {
            callback?.onProgress("MicChecker has Interrupted", false)
        } catch (e: Exception) {
            callback?.onProgress(e, false)
            callback?.onResult(MicResult(maxVolume, false))
        } finally {
            try {
                // stop throws IllegalStateException if recording never started; it is swallowed so
                // that release still runs.
                record?.stop()
            } catch (e: IllegalStateException) {
            }
            record?.release()
        }
    }

    data class MicResult(val maxVolume: Int, val passed: Boolean)
}
