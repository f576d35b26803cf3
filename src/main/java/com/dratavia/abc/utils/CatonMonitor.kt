/*
 * Detects long stalls of the thread whose Choreographer calls start(), normally the main thread.
 * Every frame callback removes and reposts message 0 on a private HandlerThread with a six-second
 * delay, so the message fires only if no frame arrives for that long. CatonHandlerCallback then
 * reads pageName and activityName. The same callback estimates fps from the gap between frames.
 * stop cancels the pending message, quits the thread and unregisters the callback.
 */
package com.dratavia.abc.utils

import android.os.Handler
import android.os.HandlerThread
import android.view.Choreographer

object CatonMonitor {

    private val maxSamples = 6
    private var handler: Handler? = null
    private val timeoutMs = 6000L * maxSamples
    private var stackTraces = HashMap<String, Array<StackTraceElement>>()
    private val frameCallback = object : Choreographer.FrameCallback {

        private var lastFrameTime: Long = 0

        override fun doFrame(frameTimeNanos: Long) {
            // 每帧重置延时消息,主线程卡住6秒时消息才会被处理
            handler?.removeMessages(0)
            handler?.sendEmptyMessageDelayed(0, 6000L)
            // The first frame has no earlier timestamp, so fps keeps its previous value.
            if (lastFrameTime != 0L) {
                // Gap in nanoseconds converted to ms. A 16.67 ms gap gives 59; an 8 ms gap gives
                // 125, capped to 60.
                fps = (1000 / ((frameTimeNanos - lastFrameTime) / 1000000.0f)).toInt()
                if (fps > 60) fps = 60
            }
            lastFrameTime = frameTimeNanos
            // Frame callbacks are one-shot, so it re-registers itself to keep watching.
            Choreographer.getInstance().postFrameCallback(this)
        }
    }
    var pageName = ""
    var activityName: String? = null
    var fps = 0
    var appVersion = ""
    var channel = ""

    fun start() {
        // A start without a stop in between (process resume, then the course screen) quits the
        // earlier thread first.
        stop()
        val handlerThread = HandlerThread("com.example.caton")
        handlerThread.start()
        handler = Handler(handlerThread.looper, CatonHandlerCallback)
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun stop() {
        handler?.removeMessages(0)
        // Ends the background thread. The handler field keeps pointing at the dead looper until
        // start replaces it.
        handler?.looper?.quit()
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }
}
