/*
 * Cancels the SpeechManager engine when ASRBridge posts it.
 */
package com.dratavia.abc.web

import com.dratavia.abc.speech.SpeechManager

internal object StopRecordingRunnable : Runnable {
    override fun run() {
        SpeechManager.getInstance().cancelEngine()
    }
}
