/*
 * Picks one camera engine when constructed and forwards every lifecycle call to it unchanged. The
 * cocos flag takes priority and selects the SurfaceView engine. Otherwise Camera2Engine is used on
 * API 21 and later unless isLowPhone is set, and CameraPreview covers all remaining cases.
 */
package com.dratavia.cameralibrary

import android.app.Activity
import android.os.Build
import android.view.View
import com.dratavia.cameralibrary.surface.SurfaceCameraEngine
import com.dratavia.cameralibrary.camera.CameraPreview
import com.dratavia.cameralibrary.size.Camera2Engine

/**
 * @param isLowPhone : 低端机设置为true
 * @param isCocos : cocos2dx特殊处理
 */
class CameraController(activity: Activity, isLowPhone: Boolean = false, isCocos: Boolean = false, isTop: Boolean = false) {
    private val supportsCamera2: Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    private val cocos: Boolean = isCocos
    /**
     * Chosen once and never reassigned, so the flags cannot change the engine after construction.
     */
    private var engine: CameraEngine = if (cocos) {
        SurfaceCameraEngine(activity,isTop)
    } else if (supportsCamera2 && !isLowPhone) {
        Camera2Engine(activity)
    } else {
        CameraPreview(activity)
    }

    fun createPreview(listener: CameraListener?=null): View {
        return engine.createPreview(listener)
    }

    fun resume() {
        engine.resume()
    }

    fun savePicture(savepath: String) {
        engine.savePicture(savepath)
    }

    fun release() {
        engine.release()
    }

    fun pause() {
        engine.pause()
    }

    fun stop() {
        engine.stop()
    }
}
