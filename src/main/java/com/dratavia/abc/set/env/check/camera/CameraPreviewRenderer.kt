/*
 * Shows the camera preview through a GLSurfaceView by having the camera write into an external OES
 * texture. onSurfaceCreated builds the texture, wraps it in a SurfaceTexture, creates a
 * FrameTransformer for it, and asks CameraManager to open the camera 200 ms later. Each new camera
 * frame calls onFrameAvailable, which requests a render. onDrawFrame then latches that frame and
 * hands its transform matrix to the FrameTransformer. textureId, surfaceTexture and
 * frameTransformer are replaced together on every surface creation and torn down together by
 * release().
 */
package com.dratavia.abc.set.env.check.camera

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Process
import com.dratavia.abc.set.env.check.camera.CameraManager.CameraOpenListener
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CameraPreviewRenderer(private val context: Context, private val surfaceView: GLSurfaceView) :
    SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {
    /**
     * Stays -1 until onSurfaceCreated generates a real texture name.
     */
    private var textureId: Int = -1

    var surfaceTexture: SurfaceTexture? = null
        private set
    private var frameTransformer: FrameTransformer? = null

    private var threadPriorityApplied = false
    override fun onDrawFrame(gl: GL10?) {
        // The priority is raised from inside the render thread on its first draw, and the flag
        // stops it being set again on every frame.
        if (!threadPriorityApplied) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
            threadPriorityApplied = true
        }
        // A 4x4 column-major matrix that getTransformMatrix fills.
        val mtx = FloatArray(16)
        // If a draw runs before onSurfaceCreated, the null surfaceTexture throws here; the
        // exception is printed and that frame is skipped.
        try {
            //更新纹理图像
            surfaceTexture!!.updateTexImage()
            //获取外部纹理矩阵，用来确定纹理采样的位置和方向
            surfaceTexture!!.getTransformMatrix(mtx)
            frameTransformer?.transform(mtx)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the GL thread each time a new EGL context is created.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        if (surfaceTexture != null) {
            // A new GL context: the camera still feeds the old texture, so it is released and the
            // open below starts it again on the new one.
            CameraManager.getInstance().release()
            frameTransformer?.release()
            surfaceTexture?.release()
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }
        val textures = IntArray(1)
        //创建一个纹理1个,textures[0]就是创建返回的且GLES是扩展的纹理
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        //绑定纹理
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        //设置纹理过滤参数
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR.toFloat())
        //设置wrap模式
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        //根据OpenGL纹理ID创建纹理SurfaceTexture
        surfaceTexture = SurfaceTexture(textureId)
        //设置帧可用监听器。回调会在收到新的帧数据时被调用
        surfaceTexture!!.setOnFrameAvailableListener(this)
        frameTransformer = FrameTransformer(textureId)
        // The camera opens 200 ms later on the UI thread. Preview starts only if not already
        // running.
        surfaceView.postDelayed({
            CameraManager.getInstance().openCamera(object : CameraOpenListener {
                override fun onCameraOpened(camera: Camera) {
                    if (!CameraManager.getInstance().isPreviewing) {
                        // The context is cast to Activity, so any other Context type throws
                        // ClassCastException here.
                        CameraManager.getInstance().startPreview(context as Activity, surfaceTexture!!, 1.0f)
                    }
                    // Forces a first draw even before any frame has arrived.
                    surfaceView.requestRender()
                }
            })
        }, 200)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {

    }

    /**
     * Only schedules a draw; the texture is updated later, on the GL thread, in onDrawFrame.
     */
    override fun onFrameAvailable(texture: SurfaceTexture?) {
        surfaceView.requestRender()
    }

    private var previewWidth = 540
    private var previewHeight = 960
    private val textureUnit = 3

    /**
     * The camera is released first so it stops writing into the SurfaceTexture before that texture
     * is freed. glDeleteTextures acts on the GL context current on the calling thread.
     */
    fun release() {
        CameraManager.getInstance().release()
        frameTransformer?.release()
        surfaceTexture?.release()
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    fun onResume() {
    }

    fun onPause() {
    }
}
