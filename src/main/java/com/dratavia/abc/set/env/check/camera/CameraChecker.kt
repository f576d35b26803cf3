/*
 * Runs the camera step of an environment check: doCheck reports a message, takes a
 * CameraGLSurfaceView from the attached callback and posts messageId to a main-looper handler,
 * which later calls the view's initialize. attach must run before doCheck.
 */
package com.dratavia.abc.set.env.check.camera

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.dratavia.abc.set.env.check.CheckCallback
import com.dratavia.abc.set.env.check.CheckTask

class CameraChecker : CheckTask<CameraChecker.Callback<Any>>() {
    private var surfaceView: CameraGLSurfaceView? = null
    private var messageId = 0

    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message?) {
            if (msg?.what == messageId) initSurfaceView()
        }
    }

    override fun attach(callback: CheckCallback<*>?) {
        this.callback = callback as Callback<Any>
    }

    override fun doCheck() {
        callback?.onMessage("Camera")
        surfaceView = callback?.getSurfaceView()
        // Posting moves initialize onto the UI thread whichever thread calls doCheck.
        handler.sendEmptyMessage(messageId)
    }

    private fun initSurfaceView() {
        surfaceView!!.initialize()
    }

    interface Callback<R> : CheckCallback<R> {

        fun getSurfaceView(): CameraGLSurfaceView
    }
}
