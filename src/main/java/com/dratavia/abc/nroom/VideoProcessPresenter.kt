/*
 * Turns the recorded pieces of one scene step into a transport-stream file, working on a
 * background handler thread. queueVideoSegment posts a message that handleMessage processes a
 * second later. It joins any numbered camera parts into one MP4, then uses ffmpeg to mux that MP4
 * with raw PCM audio into "<step-1>.ts". On success it renames the output to ".ts.abc" and reports
 * it to the view. While ffmpeg runs, a message-queue sync barrier is posted by reflection and
 * removed when ffmpeg finishes or fails to launch.
 */
package com.dratavia.abc.nroom

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.github.hiteshsondhi88.libffmpeg.FFmpegInterface
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler
import com.googlecode.mp4parser.FileDataSourceImpl
import com.googlecode.mp4parser.authoring.Movie
import com.googlecode.mp4parser.authoring.Track
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.dratavia.core.AppSession
import com.dratavia.core.BasePresenter
import com.dratavia.abc.camera.mergeTracks
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.utils.StorageUtils
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList

class VideoProcessPresenter(
    view: SpeechResultListener,
    private val ffmpeg: FFmpegInterface
) : BasePresenter<SpeechResultListener>(view), Handler.Callback {

    /**
     * Dedicated looper thread that runs handleMessage, so file merging and ffmpeg setup stay off
     * the caller's thread.
     */
    private val handlerThread: HandlerThread
    /**
     * Bound in init to the thread's looper with this presenter as callback; queueVideoSegment
     * reaches it only through safe calls.
     */
    private var handler: Handler? = null

    /** Token of the sync barrier posted on the handler thread while ffmpeg runs. */
    private var syncBarrierToken: Int = 0

    init {
        // The storage path result is discarded here. The ffmpeg binary load is requested with
        // FfmpegCompressCallback, which only logs the outcome.
        StorageUtils.getCourseVideoPath()
        ffmpeg.loadBinary(FfmpegCompressCallback())

        // The thread must be started before its looper is read for the Handler, because the looper
        // does not exist until the thread runs.
        handlerThread = HandlerThread("com.example.teacher")
        handlerThread.start()
        handler = Handler(handlerThread.looper, this)
    }

    /**
     * Only what == 1 is processed, yet every message is reported as handled by returning true.
     */
    override fun handleMessage(msg: Message?): Boolean {
        if (msg != null && msg.what == 1) {
            val sceneId = msg.obj as String
            val step = msg.arg1
            // Elapsed time since the segment began, about 1000 ms when the extra is absent. For
            // example, a start of 5000 and a now of 8000 give 3000.
            val videoStartTime =
                System.currentTimeMillis() - msg.data.getLong("videoStartTime", System.currentTimeMillis() - 1000)
            com.orhanobut.logger.Logger.i("发送过来的数据：$sceneId $step")
            // Merged target named <id>_<sceneId>_<step>.mp4.abc; any stale copy is deleted before
            // it is rebuilt.
            val videoMp4 =
                File(StorageUtils.getCourseVideoPath() + AppSession.getDrataviaId() + "_" + sceneId + "_" + step + ".mp4.abc")
            val audioMp4 = File(msg.data.getString("audioPath"))
            // The output name uses step - 1, so step 3 writes 2.ts in the course video folder.
            val videoTs = File(StorageUtils.getCourseVideoPath() + (step - 1) + ".ts")
            if (videoMp4.exists()) {
                videoMp4.delete()
            }
            // Merging is attempted only when part _0 exists. Otherwise the just-deleted target
            // stays absent, and only audio can be muxed below.
            val videoMp4Single =
                File(StorageUtils.getCourseVideoPath() + AppSession.getDrataviaId() + "_" + sceneId + "_" + step + "_0.mp4.abc")
            if (videoMp4Single.exists()) {
                val childFiles = File(StorageUtils.getCourseVideoPath()).listFiles()
                val prefix = AppSession.getDrataviaId() + "_" + sceneId + "_" + step + "_"

                // Parts are sorted by numeric suffix, so _0, _2, _10 keep that order instead of
                // string order. Names without a number sort last. The merged target lacks the
                // trailing underscore, so the prefix never matches it.
                val files = childFiles?.filter {
                    it.name.startsWith(prefix)
                }?.sortedBy { it.name.removePrefix(prefix).substringBefore('.').toIntOrNull() ?: Int.MAX_VALUE }

                // A lone part is simply copied over the target and removed, with no MP4
                // rebuilding.
                if (files != null && files.size == 1) {
                    videoMp4Single.copyTo(videoMp4, true)
                    videoMp4Single.delete()
                } else {
                    // Every opened data source is recorded here so that finally closes it, even
                    // when building or writing fails partway.
                    val dataSources = LinkedList<FileDataSourceImpl>()
                    try {
                        com.orhanobut.logger.Logger.i("开始合并，共有${files?.size}个文件：" + files?.map { it.name })

                        val allTracks = LinkedList<Track>()
                        // Only tracks with the "vide" handler are gathered; sound tracks are
                        // skipped, because audio comes from the PCM file later.
                        files?.map { videoFile ->
                            if (AppSession.isDebug()) println("对数据进行操作：" + videoFile.absolutePath)
                            return@map MovieCreator.build(FileDataSourceImpl(videoFile).also { dataSources.add(it) })
                        }?.forEach {
                            it.tracks.forEach { track ->
                                if (track.handler == "vide") {
                                    allTracks.add(track)
                                } else if (track.handler == "soun") {
                                }
                            }
                        }

                        // The gathered video tracks go to mergeTracks, and its result becomes the
                        // only track of a new movie.
                        val outputList = Movie()
                        outputList.addTrack(mergeTracks(allTracks))

                        val videoContainer = DefaultMp4Builder().build(outputList)
                        if (videoMp4.exists()) {
                            videoMp4.delete()
                        }
                        // use closes the channel even if writing the container throws.
                        FileOutputStream(videoMp4).channel.use {
                            videoContainer.writeContainer(it)
                        }
                        allTracks.clear()
                        // Parts are deleted only after the merged file has been fully written.
                        files?.forEach { it.delete() }

                        com.orhanobut.logger.Logger.i("合并成功" + videoMp4.absolutePath)
                    } catch (e: Throwable) {
                        // On any merge failure, part _0 alone becomes the video. Later parts of
                        // this step are left on disk, unmerged.
                        e.printStackTrace()
                        videoMp4Single.copyTo(videoMp4, true)
                        videoMp4Single.delete()
                    } finally {
                        // Closing runs after the catch copy and covers sources opened before a
                        // failure.
                        dataSources.forEach { it.close() }
                    }
                }
            }
            // The ffmpeg arguments depend on which inputs exist. With video and audio, the video
            // is copied and the raw 16-bit mono 16 kHz PCM is encoded as 32 kbit/s AAC. With audio
            // alone, only the audio is encoded. With video alone, the video is copied. With
            // neither, the empty string skips ffmpeg, and -y overwrites any existing .ts.
            val args = if (audioMp4.exists() && videoMp4.exists()) {
                "-i ${videoMp4.absolutePath} -f s16le -ac 1 -ar 16000 -i ${audioMp4.absolutePath} -vcodec copy -acodec aac -b:a 32k -y ${videoTs.absolutePath}"
            } else if (audioMp4.exists()) {
                "-f s16le -ac 1 -ar 16000 -i ${audioMp4.absolutePath} -vcodec copy -acodec aac -b:a 32k -y ${videoTs.absolutePath}"
            } else if (videoMp4.exists()) {
                "-i ${videoMp4.absolutePath} -vcodec copy -y ${videoTs.absolutePath}"
            } else {
                ""
            }
            if (args.isNotEmpty())
                try {
                    // The barrier is posted just before execute and removed in onFinish, or in the
                    // catch if execute itself throws.
                    postSyncBarrier()
                    ffmpeg.execute(args.split(" ").toTypedArray(),
                        object : FFmpegExecuteResponseHandler {
                            override fun onStart() {}

                            override fun onProgress(message: String?) {}

                            // On success both inputs are deleted and the .ts is renamed to
                            // .ts.abc. If the rename fails, the view still receives the plain .ts
                            // path.
                            override fun onSuccess(message: String?) {
                                com.orhanobut.logger.Logger.i("压缩成功：$message")
                                videoMp4.delete()
                                audioMp4.delete()
                                val renameFile = File(videoTs.absolutePath + ".abc")
                                if (!videoTs.absoluteFile.renameTo(renameFile)) {
                                    view?.onVideoSegment(videoTs.absolutePath, step, videoStartTime)
                                } else {
                                    view?.onVideoSegment(renameFile.absolutePath, step, videoStartTime)
                                }
                            }

                            // On failure the inputs are kept, and the view is not notified.
                            override fun onFailure(message: String?) {
                                com.orhanobut.logger.Logger.i("压缩失败：$message")
                                "视频压缩失败,失败原因：$message ".writeErrorToLog("VIDEO")
                            }

                            override fun onFinish() {
                                removeSyncBarrier()
                            }
                        })
                } catch (e: Throwable) {
                    removeSyncBarrier()
                    e.printStackTrace()
                    "启动视频压缩失败,失败原因：${e.message} ".writeErrorToLog("VIDEO")
                }
        }
        return true
    }

    /**
     * Packs sceneId as obj, step as arg1, and the audio path and start time under the bundle keys
     * handleMessage reads, then delays delivery by 1000 ms.
     */
    fun queueVideoSegment(sceneId: String, step: Int, videoStartTime: Long, audioFile: String) {
        val message = handler?.obtainMessage()
        message?.what = 1
        message?.obj = sceneId
        message?.arg1 = step
        val bundle = Bundle()
        bundle.putString("audioPath", audioFile)
        bundle.putLong("videoStartTime", videoStartTime)
        message?.data = bundle
        handler?.sendMessageDelayed(message, 1000L)
    }

    override fun onStop() {
        super.onStop()
        // quitSafely delivers messages already due, but drops queued segments whose one-second
        // delay has not yet elapsed.
        handlerThread.quitSafely()
    }

    // The hidden MessageQueue sync barrier API is called by reflection: a barrier is posted
    // before ffmpeg starts and removed when it finishes or fails to start.

    private fun removeSyncBarrier() {
        // The looper is null once the thread has stopped, so barrier removal is skipped then.
        if (handlerThread.looper != null) {
            // From API 23 the barrier methods are called on the looper's MessageQueue; on earlier
            // versions they are called on the Looper itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                invokeRemoveSyncBarrier(handlerThread.looper.queue)
            } else {
                invokeRemoveSyncBarrier(handlerThread.looper)
            }
        }
    }

    /**
     * Passes the token saved by captureSyncBarrierToken; reflection failures are only printed.
     */
    private fun invokeRemoveSyncBarrier(obj: Any) {
        try {
            obj.javaClass.getDeclaredMethod("removeSyncBarrier", Int::class.javaPrimitiveType)
                .invoke(obj, syncBarrierToken)
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
    }

    private fun postSyncBarrier() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            captureSyncBarrierToken(handlerThread.looper.queue)
        } else {
            captureSyncBarrierToken(handlerThread.looper)
        }
    }

    /**
     * Saves the int token returned by postSyncBarrier for the later removal; if reflection fails,
     * the previous token remains.
     */
    private fun captureSyncBarrierToken(obj: Any) {
        try {
            syncBarrierToken =
                    obj.javaClass.getDeclaredMethod("postSyncBarrier").invoke(obj) as Int
        } catch (throwable: Exception) {
            throwable.printStackTrace()
        }
    }
}
