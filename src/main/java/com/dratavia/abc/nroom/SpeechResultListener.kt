package com.dratavia.abc.nroom

import com.dratavia.core.Marker

/**
 * Receives recognized text together with its sound size and voice length.
 */
interface SpeechResultListener : Marker {
    fun onSpeechResult(text: String?, soundSize: Int, voiceLength: Long)
}
