/*
 * Encodes frames to H.264 ("video/avc") with Android MediaCodec and hands the compressed samples
 * to an Mp4Recorder for muxing. Construction picks a YUV420 color format, configures and starts
 * the encoder, and launches a coroutine that polls two one-slot queues. Callers pass Bitmaps
 * through queueBitmap or ready byte arrays through queueData. The coroutine turns a bitmap into
 * the chosen YUV layout, then encodeFrame queues the frame and drainEncoder moves output to the
 * recorder. encodeFrame and release both lock the instance, so the codec is not stopped in the
 * middle of queuing or draining a frame, and release ends the coroutine and frees the codec.
 */
package com.dratavia.main_course.recode

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import com.common.log.Logger
import com.blankj.utilcode.util.LogUtils
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.printIfEnabled
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Starts encoding as soon as it is built: by the end of init the codec is running and the polling
 * coroutine is live, so each instance needs a matching release call.
 */
class VideoEncoder(width: Int, height: Int, recodManager: Mp4Recorder) {
    private val manager: Mp4Recorder = recodManager
    /**
     * Used for the bit rate, for KEY_FRAME_RATE and as the divisor of the presentation timestamps.
     */
    private val frameRate = 10

    private val mimeType = "video/avc"
    private val codec: MediaCodec = MediaCodec.createEncoderByType(mimeType)
    private val bitmapQueue = ConcurrentLinkedQueue<Bitmap>()
    private val dataQueue = ConcurrentLinkedQueue<ByteArray>()
    private var job: Job? = null
    /**
     * -1 means no format has been picked yet; getColorFormat fills it on first use and returns the
     * cached value after that.
     */
    private var colorFormat: Int = -1
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Ten milliseconds, used as the wait for both input and output buffers.
     */
    private val timeoutUs = 10000L
    /**
     * Set when the encoder reports its output format; each sample written to the muxer uses it.
     */
    private var trackIndex = 0
    private var frameCount = 0L
    /**
     * Once set, drainEncoder keeps polling on INFO_TRY_AGAIN_LATER instead of returning, and only
     * stops on an end-of-stream buffer or an exception.
     */
    private var stopped = false

    init {
        // Odd sizes are rounded up to even, because 4:2:0 chroma covers 2x2 blocks, e.g. 1279x719
        // becomes 1280x720; bitmapToYuv pads its buffers the same way.
        val mediaFormat = MediaFormat.createVideoFormat(
                mimeType,
                if (width % 2 == 0) width else width + 1,
                if (height % 2 == 0) height else height + 1)
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, getColorFormat())
        // The bit rate uses the unrounded size, e.g. 1280*720*10/16 = 576000 bits per second.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * frameRate / 16)
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        // Asks for one key frame per second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)

        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        startDrainThread()
    }

    /**
     * Scans the codec list and stops at the first encoder whose supported types include mimeType,
     * then returns that codec's color formats; when no such encoder exists, codecInfo stays null
     * and the !! below throws.
     */
    fun getSupportedColorFormats(): IntArray {
        val numCodecs = MediaCodecList.getCodecCount()
        var codecInfo: MediaCodecInfo? = null
        var i = 0
        while (i < numCodecs && codecInfo == null) {
            val info = MediaCodecList.getCodecInfoAt(i)
            if (!info.isEncoder) {
                i++
                continue
            }
            var match = false
            val types = info.supportedTypes
            var j = 0
            while (j < types.size && !match) {
                if (types[j] == mimeType) {
                    match = true
                }
                j++
            }
            if (!match) {
                ++i
                continue
            }
            codecInfo = info
            ++i
        }

        LogUtils.a("found${codecInfo!!.name}supporting $mimeType")

        return codecInfo.getCapabilitiesForType(mimeType).colorFormats
    }

    // Picks the first supported YUV420 format, falling back to semi-planar.
    private fun getColorFormat(): Int {
        if (colorFormat == -1) {
            var i = 0
            val colorFormat = getSupportedColorFormats()
            val len = colorFormat.size
            var select = 0
            while (i < len) {
                val format = colorFormat[i]
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    select = format
                    break
                }
                i++
            }
            // The loop only ends with i == len when no match was found, so select goes back to 0
            // and the fallback below is used.
            if (i >= len) {
                select = 0
            }
            this.colorFormat = if (select <= 0) MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar else select
            Logger.log("匹配到的编码格式：${this.colorFormat}")
        }
        return colorFormat
    }

    /**
     * Runs on GlobalScope and is ended only by job.cancel in release. It sleeps 50 ms while both
     * queues are empty. Queued bitmaps take priority over queued byte arrays. A frame is dropped
     * when bitmapToYuv returns null for a recycled bitmap.
     */
    private fun startDrainThread() {
        job = GlobalScope.launch {
            while (isActive) {
                if (bitmapQueue.size <= 0 && dataQueue.size <= 0) {
                    delay(50)
                    continue
                }
                val data: ByteArray? = if (bitmapQueue.size == 0) {
                    dataQueue.poll()

                } else {
                    val bitmap = bitmapQueue.poll()
                    bitmap?.run {
                        bitmapToYuv(bitmap.width, bitmap.height, bitmap)
                    }
                }
                data?.run {
                    encodeFrame(data) {
                    }
                }
            }
        }
    }

    /**
     * Timestamps step by 1000000 / frameRate = 100000 us from a fixed 132, e.g. frame 3 gets 132 +
     * 300000 = 300132 us.
     */
    private fun computePtsUs(frameCount: Long): Long {
        return 132 + frameCount * 1000000 / frameRate
    }

    /**
     * Cancels the coroutine before touching the codec, then recycles any bitmaps still queued; an
     * exception from stop or release is printed, not rethrown.
     */
    fun release() {
        synchronized(this) {
            try {
                job?.cancel()
                stopped = true

                for (bitmap in bitmapQueue) {
                    bitmap.recycle()
                }
                bitmapQueue.clear()

                codec.stop()
                codec.release()
                printIfEnabled(AppSession.isDebug(), "devuser videoRecod stop")
            } catch (t: Throwable) {
                t.printStackTrace()
                printIfEnabled(AppSession.isDebug(), "devuser videoRecod stop error")
            }
        }
    }

    /**
     * Waits up to timeoutUs for an input buffer and, once the frame is queued, drains output in
     * the same call. frameCount only advances when a frame was really queued, so a dropped frame
     * leaves no gap in the timestamps. The callback gets the timestamp that was used. input must
     * fit the buffer; put throws otherwise, and the catch below prints the error and drops the
     * frame.
     */
    fun encodeFrame(input: ByteArray, bitmapSuccess: (Long) -> Unit) {
        synchronized(this) {
            try {
                val inputBufIndex = codec.dequeueInputBuffer(timeoutUs)
                if (inputBufIndex >= 0) {
                    val pts = computePtsUs(frameCount)
                    // Devices up to Lollipop use the buffer array; later ones use getInputBuffer.
                    val inputBuffer: ByteBuffer = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        codec.inputBuffers[inputBufIndex]
                    } else {
                        codec.getInputBuffer(inputBufIndex)
                    }
                    inputBuffer.clear()
                    inputBuffer.put(input)

                    codec.queueInputBuffer(inputBufIndex, 0, input.size, pts, 0)
                    drainEncoder()
                    bitmapSuccess(pts)
                    frameCount++
                } else {
                    LogUtils.a("input buffer not available")
                    try {
                        // Sleeps while holding the lock, so release waits behind this back-off.
                        Thread.sleep(50)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Returns when the encoder has no output ready and recording is not stopped, or when an
     * end-of-stream buffer arrives. The first format change registers the track and starts the
     * muxer, so no sample can be written before that. A second format change throws, and the outer
     * catch ends the drain.
     */
    private fun drainEncoder() {
        try {
            loop@ while (true) {
                val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!stopped) {
                        break
                    } else {
                        LogUtils.a("no output available, spinning to await EOS")
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (manager.isMuxerStarted()) {
                        throw RuntimeException("format changed twice")
                    }
                    val newFormat = codec.outputFormat
                    // 添加目标的视频格式
                    trackIndex = manager.addTrack(newFormat)
                    manager.startMuxer()
                } else if (encoderStatus < 0) {
                    // 不应该到达这里
                    LogUtils.a("unexpected result from encoder.dequeueOutputBuffer: $encoderStatus")
                } else {
                    val outputBuffer: ByteBuffer = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        codec.outputBuffers[encoderStatus]
                    } else {
                        codec.getOutputBuffer(encoderStatus)
                    }
                    // Codec config data is carried by the output format passed to addTrack, so
                    // zeroing size keeps it out of the sample stream while the buffer is still
                    // released below.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // 这里处理设置了MediaCodec.BUFFER_FLAG_CODEC_CONFIG标记的代码
                        LogUtils.a("ignoring BUFFER_FLAG_CODEC_CONFIG")
                        bufferInfo.size = 0
                    }

                    if (bufferInfo.size != 0) {
                        if (!manager.isMuxerStarted()) {
                            throw RuntimeException("muxer hasn't started")
                        }

                        // Limits the buffer to the valid bytes the encoder reported, so the muxer
                        // reads only this sample.
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)

                        try {
                            val mTrackIndex = trackIndex
                            // A failed write loses one sample but does not stop the loop; the
                            // output buffer is still released.
                            manager.writeSampleData(mTrackIndex, outputBuffer, bufferInfo)
                        } catch (e: Exception) {
                            LogUtils.a("writeSampleData failed, sample dropped", e)
                        }
                    }

                    // 告诉编码器处理完成，释放输出buffer
                    codec.releaseOutputBuffer(encoderStatus, false)
                    // 编码结束，跳出循环
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break@loop
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Pixels are copied with stride evenWidth, so for an odd size the extra column and row stay 0
     * and convert to Y=16, U=V=128, e.g. 3x3 gives a 4x4 grid and 24 YUV bytes. The bitmap is
     * recycled here, so callers must not use it after queueBitmap.
     */
    private fun bitmapToYuv(width: Int, height: Int, bitmap: Bitmap): ByteArray? {
        val evenWidth = if (width % 2 == 0) width else width + 1
        val evenHeight = if (height % 2 == 0) height else height + 1
        val argb = IntArray(evenWidth * evenHeight)
        if (bitmap.isRecycled) return null

        bitmap.getPixels(argb, 0, evenWidth, 0, 0, width, height)
        val yuv = ByteArray(evenWidth * evenHeight * 3 / 2)

        when (getColorFormat()) {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar -> convertToI420(yuv, argb, evenWidth, evenHeight)
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> convertToI420(yuv, argb, evenWidth, evenHeight)
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> convertToNV12(yuv, argb, evenWidth, evenHeight)
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar -> convertToNV12(yuv, argb, evenWidth, evenHeight)
        }
        bitmap.recycle()
        return yuv
    }

    /**
     * Writes planar 4:2:0: all Y bytes, then a quarter-size U plane, then the V plane; for 4x4, Y
     * fills 0..15, U 16..19 and V 20..23.
     */
    private fun convertToI420(yuv: ByteArray, argb: IntArray, width: Int, height: Int) {
        val frameSize = width * height
        val chromasize = frameSize / 4
        var yIndex = 0
        var uIndex = frameSize
        var vIndex = frameSize + chromasize
        var index = 0
        for (j in 0 until height) {
            for (i in 0 until width) {
                // Kotlin's infix and/shr run left to right, so each channel is masked and then
                // shifted, and alpha is ignored.
                val R = argb[index] and 0xff0000 shr 16
                val G = argb[index] and 0xff00 shr 8
                val B = argb[index] and 0xff shr 0

                // The + 128 is added before shr 8 because shr binds looser than +; white
                // (255,255,255) gives y = (56100 + 128) shr 8 + 16 = 235 and u = v = 128.
                var y = (66 * R + 129 * G + 25 * B + 128 shr 8) + 16
                var u = (-38 * R - 74 * G + 112 * B + 128 shr 8) + 128
                var v = (112 * R - 94 * G - 18 * B + 128 shr 8) + 128

                y = if (y < 0) 0 else if (y > 255) 255 else y
                u = if (u < 0) 0 else if (u > 255) 255 else u
                v = if (v < 0) 0 else if (v > 255) 255 else v

                yuv[yIndex++] = y.toByte()

                // The width is even, so index % 2 equals i % 2 and each 2x2 block takes its chroma
                // from its top-left pixel.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv[vIndex++] = v.toByte()
                    yuv[uIndex++] = u.toByte()
                }
                index++
            }
        }

    }

    /**
     * Writes NV12: the full Y plane, then U and V bytes interleaved from frameSize on, one pair
     * per 2x2 block, e.g. 4x4 puts Y in 0..15 and U,V pairs in 16..23.
     */
    private fun convertToNV12(yuv: ByteArray, argb: IntArray, width: Int, height: Int) {
        val frameSize = width * height
        var yIndex = 0
        var uvIndex = frameSize
        var index = 0
        for (j in 0 until height) {
            for (i in 0 until width) {
                val R = argb[index] and 0xff0000 shr 16
                val G = argb[index] and 0xff00 shr 8
                val B = argb[index] and 0xff shr 0
                // well known RGB to YUV algorithm
                var Y = (66 * R + 129 * G + 25 * B + 128 shr 8) + 16
                var U = (-38 * R - 74 * G + 112 * B + 128 shr 8) + 128
                var V = (112 * R - 94 * G - 18 * B + 128 shr 8) + 128
                // NV12 has a plane of Y and interleaved planes of UV each sampled by a factor of 2
                // meaning for every 4 Y pixels there are 1 U and 1 V.  Note the sampling is every other
                // pixel AND every other scanline.
                // Y成分
                Y = if (Y < 0) 0 else if (Y > 255) 255 else Y
                yuv[yIndex++] = Y.toByte()
                if (j % 2 == 0 && index % 2 == 0) {
                    // UV成分
                    U = if (U < 0) 0 else if (U > 255) 255 else U
                    V = if (V < 0) 0 else if (V > 255) 255 else V
                    yuv[uvIndex++] = U.toByte()
                    yuv[uvIndex++] = V.toByte()
                }

                index++
            }
        }
    }

    /**
     * Holds at most one pending bitmap; a bitmap that arrives while one is waiting is recycled at
     * once and never encoded.
     */
    fun queueBitmap(bitmap: Bitmap) {
        if (bitmapQueue.size == 0) {
            bitmapQueue.add(bitmap)
        } else {
            bitmap.recycle()
        }
    }

    /**
     * Holds at most one pending array; an array that arrives while one is waiting is dropped.
     */
    fun queueData(data: ByteArray) {
        if (dataQueue.size == 0) {
            dataQueue.add(data)
        }
    }

}
