/*
 * Callbacks through which a camera engine reports frames, frame batches, opening and errors.
 */
package com.dratavia.cameralibrary

import android.hardware.Camera

interface CameraListener {
    fun onFrame(data: ByteArray?,camera: Camera?)
    fun onFrameBatch(data:Array<ByteArray?>,frames:Int)
    fun onCameraOpened()
    fun onCameraError()
}
