/*
 * Tests which preview view CameraController creates and how it reports camera events to a
 * CameraListener, using Robolectric's camera shadows. The shared listener counts onCameraError
 * calls in errors and ignores every other callback unless a test overrides it while delegating the
 * rest to listener. JUnit builds a new instance for each test, so errors starts at zero in each
 * one.
 */
package com.dratavia.cameralibrary

import android.app.Activity
import android.hardware.Camera
import android.view.SurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class CameraControllerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var errors = 0

    private val listener = object : CameraListener {
        override fun onFrame(data: ByteArray?, camera: Camera?) {}
        override fun onFrameBatch(frames: Array<ByteArray?>, count: Int) {}
        override fun onCameraOpened() {}
        override fun onCameraError() {
            errors++
        }
    }

    @Test
    fun usesCamera2PreviewUnlessLowPhone() {
        val camera2 = CameraController(activity)
        // With no camera opened, savePicture, stop and release on the default controller add
        // nothing to errors; the 1 asserted below comes from the low controller.
        assertTrue(camera2.createPreview(listener) is AutoFitTextureView)
        // nothing opened: recording and stopping do nothing
        camera2.savePicture(activity.cacheDir.path + "/a.mp4")
        camera2.stop()
        camera2.release()

        val low = CameraController(activity, isLowPhone = true)
        assertTrue(low.createPreview(listener) is SurfaceView)
        // no camera on this device: release reports the error
        low.release()
        assertEquals(1, errors)
    }

    @Test
    fun lowPhonePreviewReportsTheOpenCameraAndHandsOnItsFrames() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        var opened = 0
        val frames = mutableListOf<ByteArray?>()
        val low = CameraController(activity, isLowPhone = true)
        val view = low.createPreview(object : CameraListener by listener {
            override fun onFrame(data: ByteArray?, camera: Camera?) {
                frames.add(data)
            }
            override fun onCameraOpened() {
                opened++
            }
        }) as SurfaceView
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(view.holder) }
        val frame = byteArrayOf(1, 2, 3)
        // The opened camera is read from the engine's CameraController singleton, a different
        // class from the one under test, so preview frames can be pushed into it.
        val camera = shadowOf(com.dratavia.cameralibrary.camera.engine.controller.CameraController.getInstance().camera)
        repeat(2) { camera.invokePreviewCallback(frame) }
        assertEquals(1, opened)
        assertEquals(0, errors)
        // ByteArray equality is by identity, so this holds only if each onFrame call passes on the
        // very array the camera delivered.
        assertEquals(listOf(frame, frame), frames)
        low.stop()
    }

    @Test
    fun cocosUsesTaggedSurfaceView() {
        val view = CameraController(activity, isCocos = true).createPreview(listener)
        assertEquals("student_camera", view.tag)
    }
}
