package com.dratavia.main_course

import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

/** A child saying "aaa" into the microphone: a 440 Hz tone of 16 kHz 16-bit mono PCM, delivered in real time. */
fun speakIntoMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    private var sample = 0L

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
            val v = (8000 * sin(2 * Math.PI * 440 * sample++ / 16000)).toInt()
            audioData[i] = v.toByte()
            audioData[i + 1] = (v shr 8).toByte()
        }
        return sizeInBytes
    }
})
