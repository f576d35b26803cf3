/*
 * Moves frames and recording commands from callers onto a dedicated HandlerThread, where
 * handleMessage applies them to an Mp4Recorder session and the FrameComposer that feeds it. Most
 * public methods only post messages, so commands run in posting order on that thread; setSize,
 * writeAudio and release act directly on the caller's thread. The volatile recording flag is
 * written on the thread and read by callers to drop frames early. setSize should come before a
 * start, because start encodes at half the preview size and bitmap frames are dropped while width
 * is zero.
 */
package com.dratavia.main_course

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.view.View
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.dratavia.abc.extensions.stackString
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.nroom.service.RoomServiceConnection
import com.dratavia.abc.speech.VoiceRecordManager
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.main_course.recode.FrameComposer
import com.dratavia.main_course.recode.Mp4Recorder
import com.dratavia.main_course.recode.VideoCompressor
import com.dratavia.main_course.view.CourseVideoSurface
import com.dratavia.module.basic.application.BaseApplication
import java.io.File

class ScreenRecorder(
    private val eventReporter: RoomServiceConnection?,
    voiceRecordManager: VoiceRecordManager
) :
    Handler.Callback {
    companion object {
        // Message codes handled on the recording thread
        private const val MSG_ENQUEUE_BAC = 0
        private const val MSG_START_RECORDING = 1
        private const val MSG_STOP_RECORDING = 2
        private const val MSG_STOP_RECORDING_PAUSE = 3
        private const val MSG_RESUME_RECORDING = 4
        private const val MSG_SET_FINISH_CALLBACK = 5
        private const val MSG_SEND_PING = 6
        private const val MSG_ENQUEUE_YUV = 7
        private const val MSG_ENQUEUE_BITMAP = 8
    }

    /**
     * Volatile because handleMessage writes it on the recording thread while sendFrame,
     * isRecording and abort read it on caller threads.
     */
    @Volatile
    private var recording = false
    /**
     * Preview size from setSize, also copied into frameComposer; start encodes at half, so
     * 1280x720 becomes 640x360.
     */
    private var width = 0
    private var height = 0

    private val session = Mp4Recorder(
        VideoCompressor(
            FFmpeg.getInstance(BaseApplication.context)
        ), eventReporter, voiceRecordManager
    )
    private val frameComposer = FrameComposer(session)

    fun isRecording() = recording


    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // A dropped frame's bitmap is recycled here because the message owns it once sendFrame
            // has posted it.
            MSG_ENQUEUE_BAC -> if (recording && width != 0) {
                frameComposer.enqueueFrame(msg.obj, msg.data)
            } else {
                (msg.obj as Bitmap).recycle()
            }
            MSG_START_RECORDING -> {
                // A second start while already recording is ignored.
                if (this.recording) return true
                val path = msg.obj as String
                // Audio goes to a sidecar file at the video path plus ".audio", marked for
                // deletion when the JVM exits.
                File("$path.audio").deleteOnExit()
                try {
                    session.start("$path.audio", path, width / 2, height / 2)
                    // The flag turns true only if session.start returns; on failure it stays
                    // false, and the error is logged and sent as a record_error event.
                    recording = true
                } catch (e: Throwable) {
                    e.printStackTrace()
                    ("录制失败，报错" + e.localizedMessage).writeErrorToLog("record_screen")
                    eventReporter?.sendEvent("record_error", Pair("msg", e.stackString()))
                }
            }
            MSG_STOP_RECORDING -> {
                recording = false
                // arg1 is 1 only when stopRecording got a non-empty path; obj carries that path.
                session.stop(msg.arg1 == 1, msg.obj as? String)

            }
            MSG_STOP_RECORDING_PAUSE -> {
                recording = false
                session.pause()
            }
            MSG_RESUME_RECORDING -> {
                recording = true
                session.resume()
            }
            MSG_SET_FINISH_CALLBACK -> {
                session.finishVoiceRecording(msg.obj as? (() -> Unit))
            }
            MSG_ENQUEUE_YUV -> {
                // YUV and plain bitmap frames are skipped while not recording, without the recycle
                // done for MSG_ENQUEUE_BAC.
                if (recording)
                    frameComposer.enqueueYuv(msg.obj)

            }
            MSG_ENQUEUE_BITMAP -> {
                if (recording)
                    frameComposer.enqueueBitmap(msg.obj as Bitmap)

            }
        }
        return true
    }


    /**
     * The thread starts at construction, and this class is the handler's callback, so every posted
     * message is handled there one at a time.
     */
    private val handlerThread = HandlerThread("com.dratavia.cocos").apply { start() }
    private var handler = Handler(handlerThread.looper, this)


    fun sendFrame(
        bac: Bitmap, bs: ByteArray?, child: View?, teacher: CourseVideo?,
        childSize: ViewSize?, course: CourseVideoSurface?,
        b: Boolean
    ) {

        // This early check avoids posting at all; handleMessage checks again, since recording may
        // change before the message runs.
        if (!this.recording) {
            bac.recycle()
            return
        }
        val msg = handler.obtainMessage(MSG_ENQUEUE_BAC).apply {
            obj = bac
        }
        msg.data = Bundle().apply {
            // Child and teacher image bytes are included only when their views are VISIBLE; course
            // bytes are added whenever a course surface is given.
            putByteArray("child", if (child?.visibility == View.VISIBLE) bs else null)
            putParcelable("child_size", childSize)
            putParcelable("teacher_size", teacher?.viewSize)
            putByteArray(
                "teacher",
                if (teacher != null && teacher.visibility == View.VISIBLE) teacher.rawImage else null
            )
            putParcelable("course_size", course?.getViewSize())
            putByteArray("course", course?.rawImage)
            putBoolean("reversBac", b)
        }
        handler.sendMessage(msg)
    }

    fun startRecording() {
        // The file is named by the current time in milliseconds inside the course video directory.
        val file = File(
            StorageUtils.getCourseVideoPath(),
            System.currentTimeMillis().toString()
        )
        if (file.exists()) file.deleteOnExit()
        val msg = handler.obtainMessage(MSG_START_RECORDING).apply {
            obj = file.absolutePath
        }
        handler.sendMessage(msg)
    }

    fun pause() {
        handler.sendEmptyMessage(MSG_STOP_RECORDING_PAUSE)
    }

    fun setFinishCallback(block: (() -> Unit)?) {
        val msg = handler.obtainMessage(MSG_SET_FINISH_CALLBACK).apply {
            obj = block
        }
        handler.sendMessage(msg)
    }

    fun sendPing() {
        handler.sendEmptyMessage(MSG_SEND_PING)
    }

    fun resume() {
        handler.sendEmptyMessage(MSG_RESUME_RECORDING)
    }

    fun stopRecording(cosPath: String) {
        val msg = handler.obtainMessage(MSG_STOP_RECORDING).apply {
            // An empty cosPath gives arg1 = 0.
            arg1 = if (cosPath.isNotEmpty()) 1 else 0
            obj = cosPath
        }
        handler.sendMessage(msg)
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        frameComposer.previewWidth = width
        frameComposer.previewHeight = height
    }

    fun release() {
        // The session is released first, then pending messages are cleared and the thread is told
        // to quit after its queue, and the composer is released last.
        session.release()
        handler.removeCallbacksAndMessages(null)
        handlerThread.quitSafely()
        frameComposer.release()
    }

    fun abort() {
        if (recording) {
            // Pending YUV frames are removed before the stop is posted, and the empty path makes
            // arg1 0.
            handler.removeMessages(MSG_ENQUEUE_YUV)
            stopRecording("")
        }
    }

    fun writeAudio(data: ByteArray) {
        // Audio goes straight to the session on the caller's thread instead of through the
        // handler.
        session.appendAudio(data)
    }


}
