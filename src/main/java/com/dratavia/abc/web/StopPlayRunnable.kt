/*
 * Stops the shared AudioPlayer2 instance when ASRBridge posts it.
 */
package com.dratavia.abc.web

import com.dratavia.abc.audio.AudioPlayer2

internal object StopPlayRunnable : Runnable {
    override fun run() {
        AudioPlayer2.getInstance().stop()
    }
}
