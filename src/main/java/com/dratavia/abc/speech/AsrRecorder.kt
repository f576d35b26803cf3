/*
 * Records 16 kHz mono 16-bit PCM from the microphone in a coroutine and appends it to a cache
 * file. Every fourth read, the buffered audio goes to the listener and to evaluation. A 5-second
 * timer broadcasts a no-sound action unless a loud enough read stops it first. When the loop is
 * cancelled, the PCM is wrapped in a WAV header as a ".wavv" file and passed to scoreAll. The
 * singleton shares path, timeoutJob and recordJob across calls: prepare starts a recording, and
 * stop or resume cancels it.
 */
package com.dratavia.abc.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.blankj.utilcode.util.EncodeUtils
import com.google.gson.JsonObject
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.stackString
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.BasicException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.experimental.and
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max

/**
 * 测评录音
 */
class AsrRecorder : SpeechEvaluator() {

    companion object {
        /**
         * One shared instance, so every caller sees the same path and job fields, and a new
         * prepare replaces those of the previous recording.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AsrRecorder() }
    }

    /**
     * Holds the 5-second no-sound timer of the latest recording; cancel() and the recording's
     * finally block both stop it.
     */
    private var timeoutJob: Job? = null
    private var recordJob: Job? = null
    /**
     * Raw PCM path of the latest recording; getAnswer appends ".wavv" to it, and reportError sends
     * it with errors.
     */
    private var path: String? = null

    /**
     * Acts only while the timer is still pending: it stops the timer and broadcasts the cancel
     * action. The read loop calls it once the volume goes above 18.
     */
    override fun cancel() {
        timeoutJob?.let {
            if (!it.isCompleted) {
                "取消没有听到您的声音".print(javaClass.name)
                timeoutJob?.cancel()
                BaseApplication.context.sendLocalBroadcast("com.dratavia.abc.huawei.not.tell.cancle")
            }
        }
    }

    /**
     * Any running recording is cancelled first. The new one starts inside the callback handed to
     * readyToStart, so the listener decides when capture begins; it starts at once when listener
     * is null or readyToStart yields null.
     */
    override fun prepare() {
        println("DrataviaASR start ${Thread.currentThread().name}")
        recordJob?.cancel()
        listener?.readyToStart {
            recordJob = startRecording()
        }?: run {
            recordJob = startRecording()
        }
    }

    /**
     * start recording
     */
    private fun startRecording() = GlobalScope.launch {
        // The file is named by the current time in milliseconds, and a file already at that name
        // is deleted first.
        path = StorageUtils.getCachePath() + System.currentTimeMillis()
        var authorFile = File(path)
        var fileCreated = runCatching {
            authorFile.parentFile?.mkdirs()
            if (authorFile.exists()) {
                authorFile.delete()
            }
            authorFile.createNewFile()
        }.getOrDefault(false)
        // An exception or a false from createNewFile moves to the ASR cache directory, and path is
        // overwritten, so getAnswer and reportError see the fallback.
        if (!fileCreated) {
            fileCreated = runCatching {
                path = StorageUtils.getAsrCachePath() + System.currentTimeMillis()
                authorFile = File(path)
                authorFile.parentFile?.mkdirs()
                authorFile.createNewFile()
            }.getOrDefault(false)
        }

        if (fileCreated) {
            var audioRecord: AudioRecord? = null
            var recordPaused = false
            var ownTimeout: Job? = null
            try {
                // As a child of the recording job it is cancelled with it; after 5000 ms it
                // broadcasts the no-sound action unless stopped before then.
                timeoutJob = launch {
                    delay(5000) // 5000毫秒无结果，则超时
                    BaseApplication.context.sendLocalBroadcast("com.dratavia.abc.huawei.not.tell")
                }.also { ownTimeout = it }
                // 音频获取源
                val audioSource = MediaRecorder.AudioSource.DEFAULT
                // 采样率
                val sampleRateInHZ = 16000
                // 设置音频的录制的声道CHANNEL_IN_STEREO为双声道，CHANNEL_IN_MONO为单声道
                val channelConfig = AudioFormat.CHANNEL_IN_MONO
                // 音频数据格式:PCM 16位每个样本。保证设备支持。PCM 8位每个样本。不一定能得到设备支持。
                val audioFormat = AudioFormat.ENCODING_PCM_16BIT
                // 缓冲区字节大小
                var bufferSizeInBytes = 0
                // At least 2500 bytes per read; at 16000 two-byte samples per second (32000 bytes)
                // that is about 78 ms of audio.
                bufferSizeInBytes = max(
                    2500,
                    AudioRecord.getMinBufferSize(sampleRateInHZ, channelConfig, audioFormat)
                )
                var loopCounter = 0
                val pcmBuffer = PcmBuffer(10000)
                audioRecord = AudioRecord(
                    audioSource, sampleRateInHZ, channelConfig,
                    audioFormat, bufferSizeInBytes
                )
                audioRecord.startRecording()
                pauseAll()
                // The stream opens in append mode on the newly created empty file. The loop runs
                // until the coroutine is cancelled by stop, resume or a new prepare.
                FileOutputStream(authorFile, true).use { fos ->
                    while (isActive) {
                        val audioData = ByteArray(bufferSizeInBytes)
                        val readSize = audioRecord.read(audioData, 0, audioData.size)
                        // Zero or a negative AudioRecord error code means no data, so the read
                        // adds nothing to the file, the count or the volume.
                        if (readSize <= 0) {
                            // 暂停录音
                            recordJob?.join()
                            recordPaused = true
                        }
                        if (readSize > 0) {
                            loopCounter++
                            pcmBuffer.append(audioData.copyOf(readSize))
                            // 每读取4次写入并送评一次
                            if (loopCounter % 4 == 0) {
                                // With 2500-byte reads, four reads gather 10000 bytes, the
                                // capacity given to PcmBuffer. The same snapshot is written to the
                                // file and sent to evaluation in a child coroutine, so the read
                                // loop keeps reading.
                                val pcmByteArray = pcmBuffer.snapshot()
                                fos.write(pcmByteArray, 0, pcmByteArray.size)
                                fos.flush()
                                launch {
                                    listener?.onPCM(pcmByteArray)
                                    startEvaluate(EncodeUtils.base64Encode2String(pcmByteArray), this)
                                }
                            }
                            // The volume is computed over the whole array, so on a short read the
                            // unfilled zero bytes count in the average.
                            val radio = calculateVolume(audioData)
                            notifyProgress(radio.toInt())
                            if (radio > 18) {
                                cancel()
                            }
                        }
                        // 暂停录音
                        if (progress > 0 && loopCounter * bufferSizeInBytes > progress * 32768) {
                            recordJob?.join()
                        }
                    }
                    // Audio gathered since the last fourth read is still written to the file and
                    // given to the listener after cancellation, but it is not sent to evaluation.
                    pcmBuffer.let { buffer ->
                        if (buffer.writePos > 0) {
                            // 扔未完成的音频
                            val tail = buffer.snapshot()
                            fos.write(tail, 0, tail.size)
                            listener?.onPCM(tail)
                        }
                    }

                    // The listener then gets 16384 zero bytes, which is 8192 silent samples, about
                    // half a second at 16 kHz.
                    listener?.onPCM(ByteArray(16384))
                }
            } catch (d: Throwable) {
                println("DrataviaASR GlobalScope record error :${d.localizedMessage}")
                reportError(d)
            } finally {
                // Only this recording's own timer is cancelled; timeoutJob may already hold a
                // newer recording's timer.
                ownTimeout?.let {
                    if (!it.isCompleted) {
                        it.cancel()
                    }
                }
                // Runs on exceptions too; audioRecord is still null if its construction threw.
                audioRecord?.release()
            }
        } else {
            println("DrataviaASR GlobalScope creat new file error")
            reportError(BasicException("DrataviaASR GlobalScope create new file error"))
            // 不再暂停音乐
            startAll()
        }
        // Reached from both branches. A failure in the WAV copy is reported, and scoreAll still
        // runs in the finally block.
        try {
            try {
                listener?.asrFinish()
                // For example, 3 s of audio is 96000 bytes, so the RIFF size passed below is
                // 96036: the data plus the 36 header bytes that follow that size field.
                val fileSize = authorFile.length() // Pcm Data size
                var fileContent: ByteArray
                val out = File(authorFile.parentFile, "${authorFile.name}.wavv")

                // The header gets 16000 Hz, one channel and 32000 bytes per second (16000 samples
                // × 2 bytes), followed by the full PCM file.
                FileOutputStream(out, true).use { fos ->
                    //堆Pcm Data添加WavHeader Start WavHeader must placed on file start
                    fileContent =
                        buildWavHeader(
                            fileSize,
                            fileSize + 36,
                            16000,
                            1,
                            32000
                        )
                    fos.write(fileContent, 0, 44) //write WavHeader Data
                    FileInputStream(authorFile).use {
                        fos.write(it.readBytes()) //write PCM Data
                    }
                }
                // After a successful copy only the ".wavv" file remains.
                authorFile.delete()
                println("DrataviaASR GlobalScope record finish  $path  listener:${listener == null}")
            } catch (t: Throwable) {
                t.print()
                reportError(t)
            }
        } finally {
            // This runs even when file creation or the WAV copy failed. The path is taken from this
            // job's own file.
            scoreAll("${authorFile.path}.wavv", "", true)
            // 开始当前评测
        }

    }

    /**
     * Runs asynchronously and catches its own failures; it reads the shared path when the call
     * runs, which may already be a newer recording's path.
     */
    private fun reportError(d: Throwable) {
        GlobalScope.launch {
            try {
                EventTracker.ApiConfig.getService().pbMonitor(
                    "asr_error",
                    source = "dratavia_asr",
                    msg = "",
                    stack = JsonObject().apply {
                        addProperty("stack", d.stackString())
                        addProperty("path", path)
                    }
                )
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Cancelling ends the read loop at its next isActive check, and the job then still builds the
     * WAV file and calls scoreAll.
     */
    override fun stop() {
        recordJob?.cancel()
    }

    /**
     * Cancels the recording first, then calls releaseAll.
     */
    override fun resume() {
        recordJob?.cancel()
        releaseAll()
    }

    override fun startEvaluation(key: String, ase: EvaluationListener) {
        addEngine(key, ase)
    }


    /**
     * Each read returns a fresh ArrayList copy, so changing it does not alter the engine names.
     */
    override val answers: MutableList<String>
        get() = ArrayList(getEngineNames())

    /**
     * Built from the current path, so after a new prepare this names the newer recording's WAV
     * file.
     */
    override fun getAnswer(): String? {
        return "$path.wavv"
    }

    /**
     * Writes a 44-byte PCM WAV header with little-endian fields: totalDataLen 96036 (0x17724)
     * becomes bytes 0x24, 0x77, 0x01, 0x00 at offsets 4 to 7. Block align and bits per sample stay
     * fixed at 2 and 16 whatever the channels argument is.
     */
    private fun buildWavHeader(
        totalAudioLen: Long,
        totalDataLen: Long, longSampleRate: Long,
        channels: Int, byteRate: Long
    ): ByteArray {
        val header = ByteArray(44)
        header[0] = 'R'.toByte() // RIFF

        header[1] = 'I'.toByte()
        header[2] = 'F'.toByte()
        header[3] = 'F'.toByte()
        header[4] = (totalDataLen and 0xff).toByte() //数据大小
        header[5] = (totalDataLen shr 8 and 0xff).toByte()
        header[6] = (totalDataLen shr 16 and 0xff).toByte()
        header[7] = (totalDataLen shr 24 and 0xff).toByte()
        header[8] = 'W'.toByte() //WAVE
        header[9] = 'A'.toByte()
        header[10] = 'V'.toByte()
        header[11] = 'E'.toByte()
        header[12] = 'f'.toByte() // 'fmt ' chunk
        header[13] = 'm'.toByte()
        header[14] = 't'.toByte()
        header[15] = ' '.toByte()
        header[16] = 16 // 4 bytes: size of 'fmt ' chunk
        header[17] = 0
        header[18] = 0
        header[19] = 0
        header[20] = 1 // format = 1
        header[21] = 0
        header[22] = channels.toByte() // 声道数
        header[23] = 0
        header[24] = (longSampleRate and 0xff).toByte()
        header[25] = (longSampleRate shr 8 and 0xff).toByte()
        header[26] = (longSampleRate shr 16 and 0xff).toByte()
        header[27] = (longSampleRate shr 24 and 0xff).toByte()
        header[28] = (byteRate and 0xff).toByte()
        header[29] = (byteRate shr 8 and 0xff).toByte()
        header[30] = (byteRate shr 16 and 0xff).toByte()
        header[31] = (byteRate shr 24 and 0xff).toByte()
        header[32] = (1 * 16 / 8).toByte() // block align
        header[33] = 0
        header[34] = 16 // bits per sample
        header[35] = 0
        header[36] = 'd'.toByte() //data
        header[37] = 'a'.toByte()
        header[38] = 't'.toByte()
        header[39] = 'a'.toByte()
        header[40] = (totalAudioLen and 0xff).toByte() //数据大小
        header[41] = (totalAudioLen shr 8 and 0xff).toByte()
        header[42] = (totalAudioLen shr 16 and 0xff).toByte()
        header[43] = (totalAudioLen shr 24 and 0xff).toByte()
        return header
    }
    /**
     * Reads byte pairs as little-endian 16-bit samples, folds negative values to a magnitude,
     * divides the sum by twice the byte count and returns 10·log10(1 + that value). For 1250
     * samples of 1000 in 2500 bytes: 1250000 / 2500 / 2 = 250, and 10·log10(251) ≈ 24.0. The
     * threshold of 18 matches samples of about 248.
     */
    private fun calculateVolume(buffer: ByteArray): Double {
        var sumVolume = 0.0
        var avgVolume: Double
        var volume = 0.0
        var highTmp: Byte = 0
        var lowTmp: Byte = 0
        var temp: Long
        var i = 0  // 高字节 低字节
        while (i < buffer.size) {
            highTmp = buffer[i + 1] and 255.toByte()
            lowTmp = buffer[i] and 255.toByte()
            temp = (((highTmp.toLong() and 0xff) shl 8) + (lowTmp.toLong() and 0xff))
            // 0xffff − temp gives one less than the true magnitude: -1 (0xFFFF) becomes 0, and
            // -32768 (0x8000) becomes 32767.
            if (temp >= 0x8000) { //判断符号位是否为1，补码高位为1表示负数
                temp = 0xffff - temp
            }
            sumVolume += if (temp < 0){
                0.0
            }else {
                abs(temp).toDouble()
            }
            i += 2
        }
        avgVolume = sumVolume / buffer.size.toDouble() / 2
        volume = log10(1 + avgVolume) * 10
        return volume
    }

}
