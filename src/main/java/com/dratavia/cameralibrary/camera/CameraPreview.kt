/*
 * Provides a CameraEngine that shows the camera preview in a full-size SurfaceView and passes each
 * frame to a CameraListener. createPreview has to run first. It stores the listener and, when the
 * device reports a camera, gives the shared CameraController the surface and this object as frame
 * callback, then opens it. Frames come back through onFrameData and go to the listener along with
 * the controller's camera. Recording and teardown go to the shared Recorder and CameraController,
 * and stop also drops the activity reference.
 */
package com.dratavia.cameralibrary.camera

import android.app.Activity
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.dratavia.cameralibrary.CameraEngine
import com.dratavia.cameralibrary.CameraListener
import com.dratavia.cameralibrary.camera.engine.callback.FrameCallback
import com.dratavia.cameralibrary.camera.engine.controller.CameraController
import com.dratavia.cameralibrary.camera.engine.recorder.Recorder

/**
 * 使用 SurfaceView 预览、通过 Recorder 录制视频的 Camera 实现
 */
class CameraPreview(private var activity: Activity?) : CameraEngine,
    FrameCallback {

    private val surfaceView = SurfaceView(activity)

    init {
        // -1 is MATCH_PARENT, so the surface fills its parent in both directions.
        surfaceView.layoutParams = ViewGroup.LayoutParams(-1, -1)
    }

    private val handler = Handler(Looper.getMainLooper())

    override fun onStart() {
        listener?.onCameraOpened()
    }

    override fun onStop() {
        listener?.onCameraError()
    }

    private var listener: CameraListener? = null

    /**
     * Checked once, at construction. When it is false, createPreview returns the surface without
     * opening anything, pause and savePicture do nothing, and release reports onCameraError to the
     * listener.
     */
    private val cameraAvailable = Camera.getNumberOfCameras() > 0

    override fun createPreview(listener: CameraListener?): View {
        this.listener = listener
        if (cameraAvailable) {
            CameraController.getInstance().setSurfaceView(surfaceView)
            CameraController.getInstance().setFrameCallback(this)
                .open(activity)
        }
        return surfaceView
    }

    override fun onFrameData(bs: ByteArray?) {
        // The listener gets the raw frame bytes together with the controller's current camera, for
        // example so it can read preview parameters.
        listener?.onFrame(bs, CameraController.getInstance().camera)
    }

    override fun resume() {

    }

    override fun pause() {
        if (cameraAvailable)
            Recorder.getInstance().pause()
    }

    override fun stop() {
        activity = null
        // The recorder and the controller are released whether or not a camera was found.
        Recorder.getInstance().release()
        CameraController.getInstance().release()
    }

    override fun savePicture(savepath: String) {
        if (cameraAvailable) {
            // Waits 500 ms on the main looper, then starts a Recorder video capture into savepath
            // at 640x480 with audio off.
            handler.postDelayed({
                Recorder.getInstance()
                    .type(Recorder.Type.Video)
                    .path(savepath)
                    .audio(false)
                    .size(640, 480)
                    .start()
            }, 500)
        }
    }

    override fun release() {
        if (!cameraAvailable) {
            listener?.onCameraError()
        }
    }

    override fun onMessage(message: String?, detail: String?) {

    }

}
