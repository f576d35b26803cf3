/*
 * Manages one process-wide android.hardware.Camera: openCamera prefers a front-facing camera,
 * startPreview binds a SurfaceTexture and configures formats, preview size, frame rate,
 * orientation and focus, and release tears it down. The camera, its id and facing, and the target
 * size fields are state shared across these calls, so openCamera must precede startPreview, and
 * after release the camera must be opened again. The preview size comes from a minimum derived
 * from the screen's height-to-width ratio, chosen from sorted supported sizes under a pixel-count
 * cap.
 */
package com.dratavia.abc.set.env.check.camera

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import com.dratavia.abc.utils.ScreenUtils
import java.io.IOException
import java.lang.reflect.Method
import java.util.Collections
import java.util.Comparator

class CameraManager private constructor() {
    /**
     * The holder is initialized on the first getInstance call, giving one lazily created instance.
     */
    private object InstanceHolder {
        val instance = CameraManager()
    }

    var isPreviewing: Boolean = false
        private set

    companion object {
        fun getInstance(): CameraManager = InstanceHolder.instance
    }
    private var camera: Camera? = null
    private var cameraFacing: Int = 0
    private var parameters: Camera.Parameters? = null
    private var focusModes: List<String>? = null

    private var previewWidth: Int = 0
    private var previewHeight: Int = 0
    private var cameraId: Int = -1
    private val targetAspectRatio = 1.33f

    /**
     * These start at 540x960 and are rewritten by configureParameters; targetWidth keeps its new
     * value, so a later configuration scales from it rather than from 540.
     */
    private var targetWidth = 540
    private var targetHeight = 960

    /**
     * Opens the first front-facing camera in id order and notifies listener. Any exception,
     * including an IOException from the listener, releases what was opened, resets cameraId and
     * ends the scan; if nothing is open by then, the default camera is opened as id 0 and recorded
     * as back-facing.
     */
    fun openCamera(listener: CameraOpenListener?): Camera {
        val count = Camera.getNumberOfCameras()
        if (count > 0) {
            var i = 0
            while (i < count) {
                try {
                    val info: Camera.CameraInfo = Camera.CameraInfo()
                    Camera.getCameraInfo(i, info)
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraFacing = info.facing
                        cameraId = i
                        camera = Camera.open(i)
                        listener?.onCameraOpened(camera!!)
                        break
                    }
                } catch (e: Exception) {
                    if (camera != null) {
                        camera!!.release()
                        camera = null
                    }
                    cameraId = -1
                    break
                }
                i++
            }
            if (camera == null) {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK
                cameraId = 0
                camera = Camera.open()
            }
            if (camera == null) {
                throw RuntimeException("Unable to open camera")
            }
        }
        return camera!!
    }


    /**
     * Does nothing until openCamera has set camera. The texture and parameters are applied before
     * startPreview, and isPreviewing is set only after startPreview returns.
     */
    @Throws(IOException::class)
    fun startPreview(activity: Activity?, surfaceTexture: SurfaceTexture, screenAspectRatio: Float) {
        if (camera != null) {
            camera!!.setPreviewTexture(surfaceTexture)
            configureParameters(activity!!, screenAspectRatio)
            camera!!.startPreview()
            isPreviewing = true
        }
    }

    private fun configureParameters(activity: Activity, screenAspectRatio: Float) {
        parameters = camera!!.getParameters()
        parameters!!.setPreviewFormat(ImageFormat.NV21)
        parameters!!.setPictureFormat(PixelFormat.JPEG)

        val width = ScreenUtils.getScreenWidth(activity)
        // A 1080x2340 screen gives 720 * 2.1667 = 1560, which is capped to 1280.
        var setH: Int = (720 * (getMHeight(activity) * 1f / width)).toInt()
        if (setH > 1280) setH = 1280
        val previewSize: Camera.Size = chooseOptimalSize(camera, 720, setH)
        if (previewSize != null) {
            previewWidth = previewSize.width
            previewHeight = previewSize.height
            parameters!!.setPreviewSize(previewWidth, previewHeight)
            //以宽为基础
            targetHeight = (targetWidth * previewWidth * 1f / previewHeight).toInt()
            //短边缩放到720，长边取16的倍数
            if (targetHeight > targetWidth) {
                // With a 1920x1080 preview and targetWidth 540, targetHeight is 960; 960 * 720 /
                // 540 = 1280, remainder 0, so the target becomes 720x1280.
                val remainder = targetHeight * 720 / targetWidth % 16
                targetHeight = targetHeight * 720 / targetWidth - remainder
                targetWidth = 720
            } else if (targetHeight < targetWidth) {
                // Here width is the long side; equal sides skip both branches and leave the target
                // unchanged.
                val remainder = targetWidth * 720 / targetHeight % 16
                targetWidth = targetWidth * 720 / targetHeight - remainder
                targetHeight = 720
            }
        }

        setMaxPreviewFrameRate()

        camera!!.setDisplayOrientation(calculateDisplayOrientation(activity, cameraId))
        focusModes = parameters!!.getSupportedFocusModes()
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && focusModes != null) {
            // Back cameras only: a few named device models get continuous-picture when supported,
            // the rest continuous-video when supported, and otherwise the default focus mode
            // stays.
            if ((Build.MODEL.contains("GT-I950") || Build.MODEL.startsWith("SCH-I959")
                            || Build.MODEL.startsWith("MEIZU MX3")) && focusModes!!.contains("continuous-picture")) {
                parameters!!.setFocusMode("continuous-picture")
            } else if (focusModes!!.contains("continuous-video")) {
                parameters!!.setFocusMode("continuous-video")
            }
        }
        // Applies to the other facings, choosing continuous-video whenever it is supported.
        if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK && focusModes!!.contains("continuous-video")) {
            parameters!!.setFocusMode("continuous-video")
        }
        // None of the edits above take effect until the parameters are pushed back here.
        camera!!.setParameters(parameters)
    }

    /**
     * Front camera with sensor 270 at rotation 0 gives (360 - 270) % 360 = 90; back camera with
     * sensor 90 at rotation 90 gives 0. If reading camera info throws, 0 is used.
     */
    private fun calculateDisplayOrientation(activity: Activity, cameraId: Int): Int {
        try {
            val info: Camera.CameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            val rotation: Int = getDisplayRotation(activity)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // front camera preview is mirrored
                return (360 - (info.orientation + rotation) % 360) % 360
            }
            return (info.orientation - rotation + 360) % 360
        } catch (e: RuntimeException) {
            return 0
        }
    }

    private fun getDisplayRotation(activity: Activity): Int {
        val windowManager: WindowManager = activity.getWindowManager()
        val display: Display = windowManager.getDefaultDisplay()
        val rotation: Int = display.getRotation()
        when (rotation) {
        Surface.ROTATION_0 -> return 0
        Surface.ROTATION_90 -> return 90
        Surface.ROTATION_180 -> return 180
        Surface.ROTATION_270 -> return 270
        }
        return 0
    }

    /**
     * Picks the largest supported rate, e.g. 30 from [15, 24, 30].
     */
    private fun setMaxPreviewFrameRate() {
        val frameRates: List<Int> = parameters!!.getSupportedPreviewFrameRates()
        var max = 0
        for (rate in frameRates) {
            if (rate > max) {
                max = rate
            }
        }
        parameters!!.setPreviewFrameRate(max)
    }

    /**
     * Sorts sizes ascending and keeps the last one at least minWidth wide and minHeight high, or
     * the largest if none qualifies. It then steps down from the end of the list while the area
     * exceeds 1280 * 1280 * minWidth / minHeight; for 1280 and 720 that is about 2,912,711 pixels,
     * so 1920x1080 passes and 3840x2160 does not.
     */
    private fun chooseOptimalSize(camera: Camera?, minHeight: Int, minWidth: Int): Camera.Size {
        val supportedPreviewSizes: List<Camera.Size>? = camera?.getParameters()?.getSupportedPreviewSizes()
        val MAX_SIZE = 1280.0f
        var maxCameraSize = 0f
        var targetSize: Camera.Size? = null


        Collections.sort(supportedPreviewSizes, CameraManager.SizeComparator())
        if (supportedPreviewSizes != null && supportedPreviewSizes.size > 0) {
            var found = false
            var maxIndex = -1
            for (size in supportedPreviewSizes) {
                maxIndex++
                if (size != null && size.width >= minWidth && size.height >= minHeight) {
                    targetSize = size
                    found = true
                }
            }
            if (!found) {
                maxIndex = supportedPreviewSizes.size - 1
                targetSize = supportedPreviewSizes.get(maxIndex)
            }
            maxCameraSize = (MAX_SIZE * (minWidth.toFloat() / minHeight.toFloat() * MAX_SIZE))
            while (targetSize!!.width * targetSize.height > maxCameraSize && maxIndex > 0) {
                maxIndex--
                targetSize = supportedPreviewSizes.get(maxIndex)
            }
        }
        return targetSize!!
    }

    /**
     * Ascending by width, then height: 1280x720, 1280x960, 1920x1080.
     */
    private class SizeComparator : Comparator<Camera.Size?> {
        override fun compare(size1: Camera.Size?, size2: Camera.Size?): Int {
            return compareSizes(size1!!, size2!!)
        }

        fun compareSizes(size1: Camera.Size, size2: Camera.Size): Int {
            return if (size1.width != size2.width) {
                size1.width - size2.width
            } else if (size1.height != size2.height) {
                size1.height - size2.height
            } else {
                0
            }
        }
    }

    /**
     * Uses Display.getRealMetrics through reflection for the full physical height; any failure
     * prints the stack trace and returns 0, which getMHeight treats as the cue to fall back to
     * ScreenUtils.
     */
    private fun getScreenHeight(context: Context): Int {
        return try {
            val display: Display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).getDefaultDisplay()
            val mDisplayMetrics: DisplayMetrics = DisplayMetrics()
            val cls: Class<*> = Class.forName("android.view.Display")
            val method: Method = cls.getMethod("getRealMetrics", *arrayOf<Class<*>>(DisplayMetrics::class.java))
            val mRealSizeMethod: Method = method
            mRealSizeMethod.invoke(display, *arrayOf<Any>(mDisplayMetrics))
            mDisplayMetrics.heightPixels
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    private fun getMHeight(context: Context?): Int {
        if (context == null) {
            return 0
        }
        var mHeight = getScreenHeight(context)
        if (mHeight == 0) {
            mHeight = ScreenUtils.getScreenHeight(context)
        }
        return mHeight
    }

    /**
     * Nulling camera makes startPreview and release do nothing until openCamera runs again.
     */
    fun release() {
        if (camera != null) {
            camera!!.setPreviewCallback(null as Camera.PreviewCallback?)
            camera!!.stopPreview()
            camera!!.release()
            camera = null
            isPreviewing = false
        }
    }

    interface CameraOpenListener {
        @Throws(IOException::class)
        fun onCameraOpened(camera: Camera)
    }
}
