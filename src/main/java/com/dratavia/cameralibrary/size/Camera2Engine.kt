/*
 * Camera2 implementation of CameraEngine that previews into an AutoFitTextureView and records
 * video through MediaVideoEncoder and MediaMuxerWrapper. Once the texture is available, it picks
 * the front camera (or the first one), chooses a preview size and aspect ratio, and opens the
 * device. onOpened then builds a capture session. savePicture creates a muxer and an encoder. When
 * the encoder reports it is prepared, its input surface is added and the session is rebuilt with a
 * record template. stop and release close the session before ending the recording. Camera and
 * session callbacks are delivered on the main looper through handler.
 */
package com.dratavia.cameralibrary.size

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.annotation.RequiresApi
import com.dratavia.cameralibrary.AutoFitTextureView
import com.dratavia.cameralibrary.CameraEngine
import com.dratavia.cameralibrary.CameraListener
import com.dratavia.cameralibrary.camera.encode.MediaEncoder
import com.dratavia.cameralibrary.camera.encode.MediaEncoderListener
import com.dratavia.cameralibrary.camera.encode.MediaMuxerWrapper
import com.dratavia.cameralibrary.camera.encode.MediaVideoEncoder
import java.util.Collections

/**
 * Camera2 预览（AutoFitTextureView，有前置摄像头时用前置）；savePicture 把画面经
 * MediaVideoEncoder 录成 mp4，stop 结束录制
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class Camera2Engine(private val activity: Activity) : CameraEngine {
    private val textureView = AutoFitTextureView(activity)
    private val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Camera and session callbacks are posted to the main looper, the same thread as the view
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var listener: CameraListener? = null
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var previewSize: Size? = null
    private var muxer: MediaMuxerWrapper? = null
    /**
     * Encoder input surface while recording. When it is present, startSession adds it as a target
     * and uses TEMPLATE_RECORD.
     */
    private var recordSurface: Surface? = null

    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            // The preview surface is gone, so everything is closed. Returning true lets the view
            // release the SurfaceTexture.
            release()
            return true
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
            // The device is stored before startSession, which returns early while camera is null.
            camera = device
            startSession()
            listener?.onCameraOpened()
        }

        override fun onDisconnected(device: CameraDevice) {
            // A disconnected device is closed and forgotten. resume reopens it if the texture is
            // still available.
            device.close()
            camera = null
        }

        override fun onError(device: CameraDevice, error: Int) {
            device.close()
            camera = null
            listener?.onCameraError()
        }
    }

    /** 编码器准备好后，把它的输入 surface 加进拍摄会话 */
    private val encoderListener = object : MediaEncoderListener {
        override fun onPrepared(encoder: MediaEncoder) {
            // Only a MediaVideoEncoder is built with this listener (in savePicture), so the cast
            // holds for the shown code.
            recordSurface = (encoder as MediaVideoEncoder).inputSurface
            encoder.start()
            // Creating a new session closes the current preview session and makes the encoder
            // surface a target.
            startSession()
        }

        override fun onStopped(encoder: MediaEncoder) {}
    }

    override fun createPreview(l: CameraListener?): View {
        listener = l
        textureView.surfaceTextureListener = textureListener
        return textureView
    }

    override fun resume() {
        // Reopens only when no device is held and the texture already exists. Otherwise
        // onSurfaceTextureAvailable opens it.
        if (camera == null && textureView.isAvailable) {
            openCamera()
        }
    }

    override fun pause() {
        // Only the recording is affected. The preview session is left as it is.
        muxer?.pause()
    }

    override fun savePicture(savepath: String) {
        // Needs a chosen size and an open camera. The encoder gets the preview size, matching the
        // buffers the texture receives.
        val size = previewSize ?: return
        if (camera == null) return
        // Ends any running recording first, so each call writes a new file.
        stop()
        val m = MediaMuxerWrapper(savepath)
        muxer = m
        // The encoder registers itself with the muxer in its constructor, so its reference need
        // not be kept here.
        MediaVideoEncoder(m, encoderListener, size.width, size.height)
        m.prepare()
    }

    override fun stop() {
        // With no recording, the preview session is left untouched.
        if (muxer == null) return
        // The session closes before the recording ends, so the camera stops writing into the
        // encoder surface first. startSession then rebuilds a preview-only session because
        // recordSurface is now null.
        session?.close()
        session = null
        endRecording()
        startSession()
    }

    override fun release() {
        session?.close()
        session = null
        endRecording()
        camera?.close()
        camera = null
    }

    private fun endRecording() {
        // muxer and recordSurface are cleared before stop and release, so they read as not
        // recording even if those calls throw.
        val m = muxer ?: return
        muxer = null
        recordSurface = null
        m.stop()
        m.release()
    }

    /**
     * 选摄像头和不超过 640x480 的最大输出尺寸（没有时取最小的），再打开摄像头
     */
    @SuppressLint("MissingPermission")
    private fun openCamera() {
        try {
            val ids = cameraManager.cameraIdList
            // Front camera first, then the first listed id. An empty list reports onCameraError.
            val id = ids.firstOrNull {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            } ?: ids.firstOrNull()
            if (id == null) {
                listener?.onCameraError()
                return
            }
            // A camera without a stream configuration map throws here, and the catch reports
            // onCameraError.
            val map = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            val sizes = map.getOutputSizes(SurfaceTexture::class.java).asList()
            // Example: from 1280x720, 640x480 and 320x240, only the last two qualify and the
            // larger by SizeComparator is used. If none fits 640x480, the smallest of all sizes is
            // taken.
            val small = sizes.filter { it.width <= 640 && it.height <= 480 }
            val size = if (small.isEmpty()) Collections.min(sizes, SizeComparator()) else Collections.max(small, SizeComparator())
            previewSize = size
            // In portrait the ratio is swapped: a 640x480 size gives the view 480:640.
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textureView.setAspectRatio(size.width, size.height)
            } else {
                textureView.setAspectRatio(size.height, size.width)
            }
            // The result arrives in stateCallback on handler. A missing camera permission throws
            // into the catch below.
            cameraManager.openCamera(id, stateCallback, handler)
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onCameraError()
        }
    }

    /**
     * 预览会话；录制时把编码器的 surface 也作为输出
     */
    private fun startSession() {
        // Any missing piece returns quietly. onOpened and onPrepared call this again once their
        // piece exists.
        val device = camera ?: return
        val size = previewSize ?: return
        val texture = textureView.surfaceTexture ?: return
        // Texture buffers are sized to the chosen preview size, not the view size.
        texture.setDefaultBufferSize(size.width, size.height)
        // A new preview Surface wraps the texture on each call. recordSurface is added only while
        // recording.
        val targets = listOfNotNull(Surface(texture), recordSurface)
        try {
            val request = device.createCaptureRequest(
                if (recordSurface != null) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW)
            targets.forEach { request.addTarget(it) }
            device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    session = s
                    try {
                        // The repeating request streams to every target until the session closes.
                        // session is set only here, so stop or release before configuration find
                        // none to close.
                        s.setRepeatingRequest(request.build(), null, handler)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        listener?.onCameraError()
                    }
                }

                override fun onConfigureFailed(s: CameraCaptureSession) {
                    listener?.onCameraError()
                }
            }, handler)
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onCameraError()
        }
    }
}
