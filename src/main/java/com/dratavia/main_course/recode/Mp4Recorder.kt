/*
 * Holds one MediaMuxer per recording and gates every bitmap, YUV buffer and audio chunk on the
 * recording and paused flags. start opens the muxer, creates a VideoEncoder that is given this
 * recorder, and opens the audio file through the voice recorder. stop releases the encoder and
 * muxer and, on request, hands both paths to the compressor. addTrack, startMuxer and
 * writeSampleData expose the muxer, and writeSampleData counts the samples that become the
 * duration.
 */
package com.dratavia.main_course.recode

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.orhanobut.logger.Logger
import com.dratavia.abc.nroom.service.RoomServiceConnection
import com.dratavia.abc.speech.VoiceRecordManager
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * MediaMuxer封装，接收混合帧与音频数据，生成mp4文件。
 */
class Mp4Recorder(
    private val compressor: VideoCompressor,
    private val roomService: RoomServiceConnection?,
    private val voiceRecorder: VoiceRecordManager
) {


    private var videoPath: String = ""
    private var audioPath: String = ""

    /**
     * Incremented for every writeSampleData call on any track. stop passes frameCount × 100 as the
     * duration, so 50 samples give 5000.
     */
    private var frameCount: Int = 0

    private var stopping: Boolean = false

    private var recording: Boolean = false
    private var mediaMuxer: MediaMuxer? = null
    private var encoder: VideoEncoder? = null


    private var sampleBase = 0
    private var muxerStarted: Boolean = false

    private var paused : Boolean = false

    @Throws(IOException::class)
    fun start(audioPath: String, path: String, width: Int, height: Int) {
        frameCount = 0
        sampleBase = 0
        this.audioPath = audioPath
        this.videoPath = path
        // A new muxer and encoder are created on each start, and the encoder receives this
        // recorder.
        mediaMuxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Create encoder
        encoder = VideoEncoder(width, height, this)
        recording = true
        stopping = false
        startVoiceRecord()
    }

    fun stop(z: Boolean, s: String?) {
        try {
            stopping = true
            recording = false
            // Flush encoder, stop muxer and release
            finishVoiceRecording(null)
            encoder?.release()
            encoder = null
            try {
                // MediaMuxer.stop throws if the muxer never started, so it is skipped in that
                // case. Release and the reset run in finally either way, and errors are only
                // printed, so the compression request below is still sent.
                if (muxerStarted) mediaMuxer?.stop()
            } finally {
                mediaMuxer?.release()
                mediaMuxer = null
                muxerStarted = false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        if (z) {
            // Uses the paths stored by the last start call.
            compressor.enqueueCompress(videoPath, audioPath, s, frameCount * 100L)
        }
    }

    fun finishVoiceRecording(onFinished: (() -> Unit)?){
        onFinished?.invoke()
        voiceRecorder.stopSaving()
    }

    fun writeFrame(bitmap: Bitmap) {
        // A refused bitmap is recycled because the caller hands ownership of it to this method.
        if (!recording || paused) {
            bitmap.recycle()
            return
        }
        encoder?.queueBitmap(bitmap)
    }

    /**
     * Returns 0 when no muxer exists.
     */
    fun addTrack(newFormat: MediaFormat): Int = mediaMuxer?.addTrack(newFormat) ?: 0

    fun isMuxerStarted(): Boolean = muxerStarted

    fun startMuxer() {
        Logger.i("startMuxer")
        mediaMuxer?.start()
        muxerStarted = true
    }

    fun writeSampleData(i: Int, outputBuffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        mediaMuxer?.writeSampleData(i, outputBuffer, info)
        frameCount++
    }

    fun startVoiceRecord() {
        voiceRecorder.openFile(audioPath,true)
    }

    fun appendAudio(audioBuffer: ByteArray) {
        // Opens in append mode on every call. Both recording and paused are checked here.
        if (!recording || paused) return
        // Each chunk reopens the file in append mode, so earlier chunks are kept.
        FileOutputStream(audioPath, true).use { fos ->
            fos.write(audioBuffer)
            fos.flush()
            fos.close()
        }
    }

    fun pause() {
        paused = true
        voiceRecorder.pauseSaving()
    }

    fun resume() {
        paused = false
        voiceRecorder.startSaving()
    }

    fun release() {
        // Only the compressor is released here. The encoder and muxer are freed by stop.
        compressor.release()
    }

    fun writeVideoBytes(yuvBytes: ByteArray) {
        if (!recording || paused) return
        encoder?.queueData(yuvBytes)
    }
}
