/*
 * Composes camera frames and bitmaps into one half-size picture on a single background thread and
 * passes the result to an Mp4Recorder. Callers post work through enqueueFrame, enqueueYuv or
 * enqueueBitmap; each of these drops its new item while a message of the same kind is still
 * pending, so the queue holds at most one of each. Compose messages decode and scale the child,
 * teacher and course overlays, flip and halve the main bitmap, layer everything on a canvas and
 * call writeFrame. YUV messages reorder a raw frame and call writeVideoBytes. previewWidth and
 * previewHeight are shared with the caller and must be set before any compose runs.
 */
package com.dratavia.main_course.recode

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.main_course.ViewSize
import java.io.ByteArrayOutputStream

/**
 * 将摄像头帧或Bitmap合成（缩放/合并所有元素）后交由[Mp4Recorder]编码。
 */
class FrameComposer(private val recorder: Mp4Recorder) : Handler.Callback {

    /**
     * Every message is handled here in arrival order, so composition, conversion and encoder
     * writes happen on this thread one message at a time.
     */
    private val workerThread = HandlerThread(this::class.java.name).apply { start() }
    private val handler = Handler(workerThread.looper, this)

    /**
     * Set by the caller and read on the worker thread. The output canvas is half these values, and
     * the main picture is cropped to previewWidth. A zero value makes Bitmap.createBitmap throw.
     */
    var previewWidth = 0
    var previewHeight = 0
    /**
     * Limits the boundary-byte debug log in writeYuvFrame to the first YUV frame after
     * construction.
     */
    private var loggedFirst = false

    override fun handleMessage(msg: Message?): Boolean {
        if (msg == null) return true
        when (msg.what) {
            WHAT_COMPOSE_FRAME -> composeAndWrite(msg)
            WHAT_WRITE_VIDEO_BYTES -> {
                // enqueueYuv accepts Any, so an object that is not a ByteArray is skipped here by
                // the safe cast.
                val buffer = msg.obj as? ByteArray
                if (buffer != null) writeYuvFrame(buffer)
            }
            WHAT_WRITE_FRAME_BITMAP -> {
                // Only enqueueBitmap creates this message code, and its parameter is a Bitmap, so
                // the hard cast holds.
                val full = msg.obj as Bitmap
                recorder.writeFrame(full)
            }
        }
        return true
    }

    fun release() {
        // Pending messages are removed first, and quitSafely then lets the message currently
        // running finish before the looper stops.
        handler.removeCallbacksAndMessages(null)
        workerThread.quitSafely()
    }

    fun enqueueFrame(bitmap: Any, frame: Bundle?) {
        // The composer owns any Bitmap handed in, since composeAndWrite recycles it. A frame
        // dropped because a compose is still pending is therefore recycled here.
        if (handler.hasMessages(WHAT_COMPOSE_FRAME)) {
            (bitmap as? Bitmap)?.recycle()
            return
        }
        val message = handler.obtainMessage(WHAT_COMPOSE_FRAME)
        message.obj = bitmap
        message.data = frame
        handler.sendMessage(message)
    }

    fun enqueueYuv(yuv: Any) {
        // Same drop-if-pending rule as enqueueFrame, but the dropped array is simply discarded.
        if (handler.hasMessages(WHAT_WRITE_VIDEO_BYTES)) return
        val message = handler.obtainMessage(WHAT_WRITE_VIDEO_BYTES)
        message.obj = yuv
        handler.sendMessage(message)
    }

    fun enqueueBitmap(bitmap: Bitmap) {
        if (handler.hasMessages(WHAT_WRITE_FRAME_BITMAP)) return
        val message = handler.obtainMessage(WHAT_WRITE_FRAME_BITMAP)
        message.obj = bitmap
        handler.sendMessage(message)
    }

    /**
     * 将所有视图（老师、孩子、课件与主画面）合成为单帧并交由编码器写入。
     */
    private fun composeAndWrite(msg: Message) {
        val data = msg.data
        // A missing size entry falls back to a default ViewSize(). The byte arrays child, teacher
        // and course are each optional, and an absent one skips that layer.
        val childSize = data.getParcelable<ViewSize>("child_size") ?: ViewSize()
        val teacherSize = data.getParcelable<ViewSize>("teacher_size") ?: ViewSize()
        val courseSize = data.getParcelable<ViewSize>("course_size") ?: ViewSize()

        val childBitmap = data.getByteArray("child")?.let { bytes ->
            val opts = BitmapFactory.Options()
            opts.inJustDecodeBounds = true
            // The child bytes are treated as a 640x480 NV21 frame. They are round-tripped through
            // JPEG at quality 80 so BitmapFactory can decode them into RGB_565.
            val image = YuvImage(bytes, ImageFormat.NV21, DEFAULT_CAMERA_WIDTH, DEFAULT_CAMERA_HEIGHT, null)
            val stream = ByteArrayOutputStream()
            image.compressToJpeg(Rect(0, 0, DEFAULT_CAMERA_WIDTH, DEFAULT_CAMERA_HEIGHT), 80, stream)
            val decoded = stream.toByteArray().let {
                val j = it
                val decodeOptions = BitmapFactory.Options()
                decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565
                BitmapFactory.decodeByteArray(j, 0, j.size, decodeOptions)
            }
            val matrix = Matrix()
            val scale: Float
            // This is cover scaling. If the child view is relatively wider than the frame, width
            // sets the scale; otherwise height does. The negative x scale mirrors the image, and
            // 0.5 halves it to match the half-size canvas.
            if (childSize.width.toFloat() / childSize.height > decoded.width.toFloat() / decoded.height) {
                scale = childSize.width.toFloat() / decoded.width
                matrix.setScale(-scale * 0.5f, scale * 0.5f)
            } else {
                scale = childSize.height.toFloat() / decoded.height
                matrix.setScale(-scale * 0.5f, scale * 0.5f)
            }
            // Example: a 300x300 view and a 640x480 frame give a view ratio of 1, which is below
            // 1.33, so scale = 300/480 = 0.625. Then x = (400-300)/2/0.625 = 80, and w = h = 480.
            // The 480x480 crop at x=80 becomes a mirrored 150x150 bitmap. The crop always starts
            // at y=0.
            var x = ((decoded.width * scale - childSize.width) / 2 / scale).toInt()
            if (x < 0) x = 0
            var w = (childSize.width / scale).toInt()
            if (w > decoded.width) w = decoded.width
            var h = (childSize.height / scale).toInt()
            if (h > decoded.height) h = decoded.height
            val result = Bitmap.createBitmap(decoded, x, 0, w, h, matrix, false)
            decoded.recycle()
            result
        }

        // inSampleSize 2 halves each dimension at decode time, so the teacher image needs no
        // matrix. It is declared var because it is nulled once drawn below the main picture.
        var teacherBitmap: Bitmap? = data.getByteArray("teacher")?.let {
            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.RGB_565
            options.inSampleSize = 2
            BitmapFactory.decodeByteArray(it, 0, it.size, options)
        }

        val courseBitmap = data.getByteArray("course")?.let {
            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565
            BitmapFactory.decodeByteArray(it, 0, it.size, decodeOptions)?.let { bmp ->
                val matrix = Matrix()
                // The course image is scaled so its height becomes half of courseSize.height. For
                // example, a 1200px image with courseSize.height 600 gets s = 0.25 and ends 300px
                // high.
                val s = courseSize.height.toFloat() / bmp.height * 0.5f
                matrix.setScale(s, s)
                val result = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, false)
                bmp.recycle()
                result
            }
        }

        val fullBitmap = msg.obj as Bitmap
        val matrix = Matrix()
        // With reversBac, rotating 180° and then applying a mirrored half scale combine into a
        // vertical flip at half size. Otherwise the picture is only halved.
        if (msg.data.getBoolean("reversBac")) {
            matrix.postRotate(180f)
            matrix.postScale(-0.5f, 0.5f)
        } else {
            matrix.postScale(0.5f, 0.5f)
        }
        val playWidth = if (fullBitmap.width > previewWidth) previewWidth else fullBitmap.width
        val playBitmap = Bitmap.createBitmap(fullBitmap, 0, 0, playWidth, fullBitmap.height, matrix, false)
        fullBitmap.recycle()
        // The output is half the preview size, rounded up to an even number. For example,
        // previewWidth 1082 gives 541, which becomes 542.
        var outW = previewWidth / 2
        if (outW % 2 != 0) outW += 1
        var outH = previewHeight / 2
        if (outH % 2 != 0) outH += 1
        val outputBitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.RGB_565)
        val canvas = Canvas(outputBitmap)

        // 非激活的视图画在主画面之下，激活的视图画在主画面之上
        if (!teacherSize.active) {
            // An inactive teacher is drawn under the main picture and recycled. The reference is
            // then nulled so the top-layer draw below skips it.
            if (teacherBitmap != null) {
                try { canvas.drawBitmap(teacherBitmap, teacherSize.x / 2f, teacherSize.y / 2f, null); teacherBitmap.recycle() } catch (e: Throwable) { e.printStackTrace() }
            }
            teacherBitmap = null
        }
        // An inactive child is drawn now, beneath the main picture. An active child is held back
        // and drawn over it. Every overlay position is halved to match the canvas.
        var lateChildBitmap: Bitmap? = null
        if (!childSize.active) {
            if (childBitmap != null) {
                try { canvas.drawBitmap(childBitmap, childSize.x / 2f, childSize.y / 2f, null); childBitmap.recycle() } catch (e: Throwable) { e.printStackTrace() }
            }
        } else {
            lateChildBitmap = childBitmap
        }
        canvas.drawBitmap(playBitmap, 0f, 0f, null)
        playBitmap.recycle()
        if (lateChildBitmap != null) try { if (!lateChildBitmap.isRecycled) { canvas.drawBitmap(lateChildBitmap, childSize.x / 2f, childSize.y / 2f, null); lateChildBitmap.recycle() } } catch (e: Throwable) { e.printStackTrace() }
        if (teacherBitmap != null) try { canvas.drawBitmap(teacherBitmap, teacherSize.x / 2f, teacherSize.y / 2f, null); teacherBitmap.recycle() } catch (e: Throwable) { e.printStackTrace() }
        // The course image is drawn last, so it sits above every other layer regardless of the
        // active flags. Each overlay draw is wrapped, so a failing draw is printed and the frame
        // is still written.
        try { if (courseBitmap != null && !courseBitmap.isRecycled) { canvas.drawBitmap(courseBitmap, courseSize.x / 2f, courseSize.y / 2f, null); courseBitmap.recycle() } } catch (e: Throwable) { e.printStackTrace() }

        // Ownership of outputBitmap passes to the recorder, which recycles it when not recording
        // or paused.
        recorder.writeFrame(outputBitmap)
    }

    /**
     * 仅从摄像头NV21帧写入编码器。
     */
    private fun writeYuvFrame(bytes: ByteArray) {
        // The input must hold at least 460800 bytes. The first 307200 (640 × 480) are copied
        // unchanged, and the remaining 153600 are reordered in pairs.
        val start = System.currentTimeMillis()
        if (!loggedFirst) {
            // Logs the two bytes on each side of the boundary between the copied block and the
            // reordered block.
            printIfEnabled(AppSession.isDebug(), "janedoe bytearray: ${bytes[DEFAULT_CAMERA_LENGTH - 2]},${bytes[DEFAULT_CAMERA_LENGTH - 1]},${bytes[DEFAULT_CAMERA_LENGTH]},${bytes[DEFAULT_CAMERA_LENGTH + 1]}")
            loggedFirst = true
        }
        val nv21 = ByteArray(DEFAULT_OUTPUT_FRAME_LENGTH)
        System.arraycopy(bytes, 0, nv21, 0, DEFAULT_CAMERA_LENGTH)
        // For each even offset past the Y plane, that byte and the one after it trade places. Odd
        // offsets are skipped.
        for (i in 0 until (DEFAULT_OUTPUT_FRAME_LENGTH - DEFAULT_CAMERA_LENGTH)) {
            if (i % 2 == 0) {
                nv21[DEFAULT_CAMERA_LENGTH + i] = bytes[DEFAULT_CAMERA_LENGTH + i + 1]
                nv21[DEFAULT_CAMERA_LENGTH + i + 1] = bytes[DEFAULT_CAMERA_LENGTH + i]
            }
        }
        // The timing covers only the copy and reorder, not the encoder write below.
        printIfEnabled(AppSession.isDebug(), "janedoe摄像头转换成bitmap耗时：${System.currentTimeMillis() - start}")
        recorder.writeVideoBytes(nv21)
    }

    companion object {
        /**
         * Each code has its own drop-if-pending check, so a pending message of one kind never
         * blocks enqueueing another kind.
         */
        private const val WHAT_COMPOSE_FRAME = 1
        private const val WHAT_WRITE_VIDEO_BYTES = 2
        private const val WHAT_WRITE_FRAME_BITMAP = 3

        private const val DEFAULT_CAMERA_WIDTH = 640
        private const val DEFAULT_CAMERA_HEIGHT = 480
        private const val DEFAULT_CAMERA_LENGTH = 307200
        private const val DEFAULT_OUTPUT_FRAME_LENGTH = 460800
    }
}
