/*
 * Runs FFmpeg jobs on a background thread. Each queued request combines a recorded video with an
 * optional raw PCM audio file into a .ts file, deletes both sources, renames the result with an
 * .abc suffix and, if a remote path was given, passes it to MediaUploader. After starting a run,
 * the handler posts a synchronization barrier on its own queue. This holds back the next
 * synchronous request until the run's onFinish removes the barrier. Only one barrier token is
 * stored, so only one run is tracked at a time.
 */
package com.dratavia.main_course.recode

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.github.hiteshsondhi88.libffmpeg.FFmpegInterface
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.utils.MediaUploader
import com.dratavia.abc.utils.StorageUtils
import java.io.File

/**
 * FFmpeg视频压缩器，负责将原始mp4与音频打包为ts并可选上传。
 */
class VideoCompressor(private val ffmpeg: FFmpegInterface) : Handler.Callback {

    private val workerThread = HandlerThread(this::class.java.name).apply { start() }
    private val handler = Handler(workerThread.looper, this)

    /**
     * The binary is loaded once at construction. A failure is only logged, and later execute calls
     * are still attempted.
     */
    init {
        StorageUtils.getCourseVideoPath()
        ffmpeg.loadBinary(object : FFmpegLoadBinaryResponseHandler {
            override fun onSuccess() { com.orhanobut.logger.Logger.i("开启压缩成功") }
            override fun onStart() { }
            override fun onFailure() {
                "开启视频压缩库失败".writeErrorToLog("VIDEO")
                com.orhanobut.logger.Logger.i("开启压缩失败")
            }
            override fun onFinish() { }

        })
    }

    override fun handleMessage(msg: Message?): Boolean {
        if (msg == null) return true
        val video = msg.data.getString("video")
        val audio = msg.data.getString("audio")

        // A request whose video path is empty or missing on disk is dropped without running
        // FFmpeg.
        if (video.isNullOrEmpty() || !File(video).exists()) return true
        val audioFile = File(audio)
        val videoFile = File(video)
        val tsVideo = File("$video.ts")
        val duration = msg.data.getLong("duration")
        val cosPath = msg.data.getString("cosPath")

        // With audio present, the raw input is read as signed 16-bit little-endian mono at 16000
        // Hz and encoded to AAC at 32 kbit/s. The video stream is copied without re-encoding
        // either way, and -y overwrites an existing .ts.
        val command = if (audioFile.exists()) {
            "-i ${videoFile.absolutePath} -f s16le -ac 1 -ar 16000 -i ${audioFile.absolutePath} " +
                "-vcodec copy -acodec aac -b:a 32k -y ${tsVideo.absolutePath}"
        } else {
            "-i ${videoFile.absolutePath} -vcodec copy -y ${tsVideo.absolutePath}"
        }
        try {
            // Arguments are split on single spaces, so each path must contain no spaces to remain
            // one argument.
            ffmpeg.execute(command.split(" ").toTypedArray(), object : FFmpegExecuteResponseHandler { override fun onSuccess(message: String?) {
                com.orhanobut.logger.Logger.i("压缩成功：$message")
                // Sources are deleted only on success. The upload happens only if the rename to
                // .ts.abc worked and cosPath is non-empty, and it uses the duration from the
                // request.
                videoFile.delete()
                audioFile.delete()
                val renameTsVideo = File("${tsVideo.absolutePath}.abc")
                val result = tsVideo.absoluteFile.renameTo(renameTsVideo)
                if (result) {
                    if (!cosPath.isNullOrEmpty()) {
                        MediaUploader.uploadM3u8Playlist(cosPath,renameTsVideo.absolutePath, duration)
                    }
                }
            }

            override fun onFailure(message: String?) {
                com.orhanobut.logger.Logger.i("压缩失败：$message")
                ("视频压缩失败,失败原因："+message+" ").writeErrorToLog("VIDEO")

            }

            override fun onProgress(message: String?) { }
            override fun onStart() { }
            // Lifts the barrier posted after execute, letting the next queued compress request
            // run.
            override fun onFinish() { removeBarrier() }
        })

            // 在工作线程队列上设置同步屏障，ffmpeg执行结束后再移除
            postBarrier()
        } catch (e: Throwable) {
            e.printStackTrace()
            ("启动视频压缩失败,失败原因："+e.message+" ").writeErrorToLog("VIDEO")
        }
        return true
    }

    fun enqueueCompress(videoFile: String, audioPath: String,cosPath:String?,duration:Long) {
        // what is left at 0 and is not read by handleMessage; every value travels in the Bundle.
        val message = handler.obtainMessage()
        message.what = 0
        val bundle = android.os.Bundle()
        bundle.putString("video", videoFile)
        bundle.putString("audio", audioPath)
        bundle.putString("cosPath", cosPath)
        bundle.putLong("duration", duration)
        message.data = bundle
        handler.sendMessage(message)
    }

    /**
     * Holds the token returned by postSyncBarrier. It stays 0 until a barrier is posted and is
     * overwritten by each new one.
     */
    private var encodeSyncBarrierToken: Int = 0

    private fun removeBarrier() {
        if (workerThread.looper == null) return
        // From API 23 (M) the barrier methods are reached on MessageQueue, and below that on
        // Looper. Both are reached by reflection, and a failure is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            removeSyncBarrierOn(workerThread.looper.queue)
        } else {
            removeSyncBarrierOn(workerThread.looper)
        }
    }

    private fun removeSyncBarrierOn(o1: Any) {
        try {
            val removeSyncBarrier = o1.javaClass.getDeclaredMethod("removeSyncBarrier", Int::class.java)
            removeSyncBarrier.invoke(o1, encodeSyncBarrierToken)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    private fun postBarrier() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            storeBarrierToken(workerThread.looper.queue)
        } else {
            storeBarrierToken(workerThread.looper)
        }
    }
    private fun storeBarrierToken(o1: Any) {
        try {
            val barrierMethod = o1.javaClass.getDeclaredMethod("postSyncBarrier")
            // If reflection fails, no barrier is set, and queued requests are then no longer held
            // back while FFmpeg runs.
            encodeSyncBarrierToken = barrierMethod.invoke(o1) as Int
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    fun release() {
        // Queued requests are dropped, then quitSafely ends the looper after the current message.
        // An FFmpeg run already started is not stopped here.
        handler.removeCallbacksAndMessages(null)
        workerThread.quitSafely()
    }
}
