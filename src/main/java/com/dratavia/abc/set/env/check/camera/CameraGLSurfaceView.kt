package com.dratavia.abc.set.env.check.camera

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet

/**
 * Shows the front camera's preview for the camera check; drawing happens only when a frame
 * arrives.
 */
class CameraGLSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GLSurfaceView(context, attrs) {

    private var renderer: CameraPreviewRenderer? = null

    fun initialize() {
        if (renderer != null) return
        setEGLContextClientVersion(2)
        renderer = CameraPreviewRenderer(context, this)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun release() {
        renderer?.let { queueEvent { it.release() } }
    }
}
