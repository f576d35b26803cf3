/*
 * Runs an android.hardware.Camera preview in a full-size SurfaceView and forwards each preview
 * frame to a CameraListener. createPreview stores the listener and returns the view. resume either
 * restarts an already open camera or registers this object as the holder callback, so that
 * surfaceCreated opens the camera through openCamera. surfaceDestroyed and release both stop the
 * preview, release the camera and set the camera field to null, which sends the next resume back
 * through the callback path.
 */
package com.dratavia.cameralibrary.surface

import android.app.Activity
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.dratavia.cameralibrary.CameraEngine
import com.dratavia.cameralibrary.CameraListener

/**
 *  Camera preview shown in a SurfaceView
 */
class SurfaceCameraEngine(private val activity: Activity?,isTop:Boolean):Camera.PreviewCallback,
        SurfaceHolder.Callback, CameraEngine{
    private var listener: CameraListener? = null
    private var surfaceView:SurfaceView
    private var camera: Camera? = null
    private val textureListener = object:TextureView.SurfaceTextureListener{
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height);
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {

        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {

        }
    }

    override fun surfaceChanged(p0: SurfaceHolder?, p1: Int, p2: Int, p3: Int) { }

    /**
     * Setting camera to null makes a later resume register the holder callback again instead of
     * restarting a released camera.
     */
    override fun surfaceDestroyed(p0: SurfaceHolder?) {
        camera?.stopPreview()
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    override fun surfaceCreated(p0: SurfaceHolder?) {
        openCamera(surfaceView.width,surfaceView.height)
    }

    init {
        // activity must be non-null here, because the !! throws otherwise; with isTop the surface
        // is placed above the window.
        surfaceView = SurfaceView(activity!!)
        surfaceView.tag = "student_camera"
        surfaceView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (isTop) {
            surfaceView.setZOrderOnTop(true)
        }
    }

    override fun onPreviewFrame(frameBuffer: ByteArray?, camera: Camera?) {
        // The preview callback is removed while the listener runs and set again after it returns;
        // if onFrame throws, it stays removed.
        this.camera?.setPreviewCallback(null)
        listener?.onFrame(frameBuffer, camera)
        this.camera?.setPreviewCallback(this)
    }

    override fun release() {
        // Removing the holder callback first keeps a later surfaceCreated from reopening the
        // camera after release.
        surfaceView.holder.removeCallback(this)
        if (null != camera) {
            this.camera?.setPreviewCallback(null)
            try {
                camera?.stopPreview()
            } catch (e: Throwable) {
                // stopping may fail if the preview is already stopped; release anyway
            }
            camera?.lock()
            camera?.release()
            camera = null
        }
    }

    override fun resume() {
        camera?.let {
            it.setPreviewDisplay(surfaceView.holder)
            camera?.startPreview()
        } ?:run { surfaceView.holder.addCallback(this) }
    }

    override fun savePicture(savepath: String){}

    override fun createPreview(l: CameraListener?): View {
        listener = l
        return surfaceView
    }
    /**
     * Pause and stop leave the camera open; it is freed only by release or surfaceDestroyed.
     */
    override fun pause() {  }
    override fun stop() { }

    /**
     * 打开Camera并开始预览
     */
    private fun openCamera(width: Int, height: Int) {
        val numberCameras = Camera.getNumberOfCameras()
        // With no camera the method returns without calling either listener method.
        if (numberCameras == 0) {
            return
        }
        // The facing constant itself is passed to Camera.open as the camera index: 0 (back) when
        // one camera exists, otherwise 1 (front).
        val facing = if (numberCameras == 1) Camera.CameraInfo.CAMERA_FACING_BACK else Camera.CameraInfo.CAMERA_FACING_FRONT
        try {
            camera = Camera.open(facing)
            camera?.let {its->
                var params = its.parameters
                params.setPreviewSize(640, 480)
                params.setRecordingHint(true)
                its.setParameters(params)
                val info = Camera.CameraInfo()
                Camera.getCameraInfo(facing, info)
                val degrees: Int? = activity?.windowManager?.defaultDisplay?.rotation
                var processDegree = 0
                // Any other rotation value, including null from a null activity, leaves
                // processDegree at 0.
                when (degrees) {
                    Surface.ROTATION_0 -> processDegree = 0
                    Surface.ROTATION_90 -> processDegree = 90
                    Surface.ROTATION_180 -> processDegree = 180
                    Surface.ROTATION_270 -> processDegree = 270
                }
                var result: Int
                // Front cameras are mirrored, so the sum is negated: sensor 270 with display 0
                // gives 270, then 90. A back sensor at 90 with display 90 gives (90-90+360)%360 =
                // 0.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + processDegree) % 360
                    result = (360 - result) % 360
                } else {
                    result = (info.orientation - processDegree + 360) % 360
                }
                its.setDisplayOrientation(result)
                its.setPreviewDisplay(surfaceView.holder)
                its.setPreviewCallback(this)
                its.startPreview()

            }
            // Reached only when every step above succeeded; any throwable goes to onCameraError
            // instead.
            listener?.onCameraOpened()
        } catch (t: Throwable) {
            t.printStackTrace()
            listener?.onCameraError()
        }
    }
}
