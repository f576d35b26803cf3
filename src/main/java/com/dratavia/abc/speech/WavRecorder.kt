package com.dratavia.abc.speech

import com.blankj.utilcode.util.EncodeUtils
import com.dratavia.abc.utils.StorageUtils
import kotlinx.coroutines.GlobalScope
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10

/**
 * 测评录音 without a recorder of its own: another recorder hands its 16000 Hz mono 16-bit PCM
 * chunks to writeAudio. Between prepare and stop each chunk goes to the evaluators and to a file,
 * which stop turns into "$path.wavv" before the evaluators score it.
 */
class WavRecorder : SpeechEvaluator() {

    private var path: String? = null
    private var output: FileOutputStream? = null

    override fun prepare() {
        listener?.readyToStart { startRecording() } ?: startRecording()
    }

    private fun startRecording() {
        synchronized(this) {
            output?.close()
            path = StorageUtils.getCachePath() + System.currentTimeMillis()
            val file = File(path!!)
            file.parentFile?.mkdirs()
            output = FileOutputStream(file)
        }
        pauseAll()
    }

    fun writeAudio(data: ByteArray) {
        synchronized(this) {
            val out = output ?: return
            out.write(data)
        }
        listener?.onPCM(data)
        startEvaluate(EncodeUtils.base64Encode2String(data), GlobalScope)
        var sum = 0.0
        for (i in 0 until data.size - 1 step 2) {
            sum += abs((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xff))
        }
        notifyProgress((log10(1 + sum / data.size) * 10).toInt())
    }

    override fun stop() {
        val pcm = synchronized(this) {
            output?.close() ?: return
            output = null
            File(path!!)
        }
        listener?.asrFinish()
        val wav = File(getAnswer()!!)
        runCatching {
            FileOutputStream(wav).use {
                it.write(wavHeader(pcm.length()))
                it.write(pcm.readBytes())
            }
            pcm.delete()
        }
        scoreAll(wav.absolutePath, "", true)
    }

    private fun wavHeader(pcmSize: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt((pcmSize + 36).toInt()).put("WAVEfmt ".toByteArray())
        putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(pcmSize.toInt())
    }.array()

    /**
     * Chunks only arrive from outside, so there is no silence timeout to stop.
     */
    override fun resetTimeout() {
    }

    /**
     * The end-of-speech rule and the course's stopVoiceServer end the answer here, as stop does.
     */
    override fun cancel() = stop()

    override fun resume() {
        synchronized(this) {
            output?.close()
            output = null
        }
        releaseAll()
    }

    override fun startEvaluation(key: String, ase: EvaluationListener) {
        addEngine(key, ase)
    }

    override val answers: MutableList<String>
        get() = ArrayList(getEngineNames())

    override fun getAnswer(): String? = "$path.wavv"
}
