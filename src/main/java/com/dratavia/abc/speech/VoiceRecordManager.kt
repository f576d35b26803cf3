/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM, tied to a lifecycle owner it observes from
 * construction. On resume, a background coroutine reads chunks in a loop. While saving is on, it
 * appends each chunk to the file from openFile, and it passes a copy of every chunk to onPcm
 * through a dispatcher that runs one task at a time. Pausing stops the recorder and ends the loop,
 * and destroying releases the recorder and closes the file.
 */
package com.dratavia.abc.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.dratavia.abc.extensions.stackString
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.extension.createFile
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Records 16 kHz mono PCM while the lifecycle owner is resumed, passes every chunk to [onPcm]
 * and, while saving is on, appends it to the opened file.
 */
class VoiceRecordManager(val lifecycle: LifecycleOwner, val onPcm: suspend (ByteArray) -> Unit) : LifecycleObserver, CoroutineScope by GlobalScope {
    /**
     * Read size in bytes, never below 2500. At 16000 samples per second and 2 bytes per sample,
     * that floor is about 78 ms of audio per read.
     */
    private val bufferSize =
            Math.max(2500, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
    /**
     * Built once per instance and released on destroy, so an instance cannot record again after
     * that.
     */
    private val audioRecord = AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
    /**
     * Written from caller threads and read by the IO read loop.
     */
    @Volatile
    private var recording = false
    /**
     * Runs one chunk's onPcm at a time, in the order the chunks were read.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val pcmDispatcher = Dispatchers.IO.limitedParallelism(1)
    private var outputStream: FileOutputStream? = null
    private var filePath: String = ""
    init {
        // An owner that is already resumed delivers ON_RESUME as soon as the observer is added, so
        // recording starts during construction.
        lifecycle.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        try {
            lifecycle.lifecycle.removeObserver(this)
            audioRecord.release()
            cancel()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        try {
            outputStream?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    /**
     * 打开文件
     */
    fun openFile(pathName: String, absolute: Boolean = false) {
        var file = if (absolute)
            File(pathName)
        else
            File(StorageUtils.getCachePath() + pathName)
        var created = file.createFile()
        // An absolute path gets no fallback, while a relative one is retried under the ASR cache
        // directory.
        if (!created && !absolute) {
            file = File(StorageUtils.getAsrCachePath() + pathName)
            created = file.createFile()
        }
        if (created) {
            // Opened in append mode, so an existing file keeps its bytes and new chunks go after
            // them.
            outputStream = FileOutputStream(file, true)
            // Saving starts as soon as the file opens, without a startSaving call.
            recording = true
        } else {
            launch {
                EventTracker.track(
                    "record_error",
                    "error" to "voiceStart error when create file fail",
                    "path" to file.absolutePath
                )
            }
        }
        // Set even when creation failed, so stopSaving then returns this path with no stream
        // behind it.
        filePath = file.absolutePath
    }

    /**
     * 开启保存数据
     */
    fun startSaving() {
        // Only sets the flag; nothing is written unless openFile has produced a stream.
        recording = true
    }

    /**
     * 停止保存数据，返回文件路径
     */
    fun stopSaving(): String {
        recording = false
        try {
            outputStream?.flush()
            outputStream?.close()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // The last path chosen by openFile, or an empty string if openFile never ran.
        return filePath
    }

    /**
     * 暂停保存数据
     */
    fun pauseSaving() {
        recording = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        GlobalScope.launch (Dispatchers.IO){
            try {
                try {
                    audioRecord.startRecording()
                    // Ends once the owner drops below RESUMED or the recorder is not initialized.
                    while (audioRecord.state == AudioRecord.STATE_INITIALIZED && lifecycle.lifecycle.currentState
                            .isAtLeast(Lifecycle.State.RESUMED)) {
                        // A new array on each pass, because copyOf runs later in the queued
                        // coroutine and must not see the next read's bytes.
                        val byteArray = ByteArray(bufferSize)
                        val result = audioRecord.read(byteArray, 0, byteArray.size)
                        outputStream?.let { outputStream ->
                            if (recording) {
                                // read returns a byte count, or zero or a negative error code; the
                                // last two are skipped for both the file and onPcm.
                                if (result > 0) {
                                    try {
                                        outputStream.write(byteArray, 0, result)
                                        // Flushed per chunk so the file holds everything read so
                                        // far if the loop stops abruptly.
                                        outputStream.flush()
                                    } catch (e: Throwable) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                        // Every chunk reaches onPcm, saved or not, in the order read, and a slow
                        // consumer does not hold up the next read.
                        if (result > 0) {
                            launch(pcmDispatcher) {
                                onPcm(byteArray.copyOf(result))
                            }
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    launch {
                        EventTracker.track(
                            "record_error",
                            "error" to "voiceStart error when audioRecord.startRecording",
                            "throwable" to e.stackString()
                        )
                    }
                }
            } finally {
                try {
                    // Runs whenever the loop ends, so a pause also closes the file opened by
                    // openFile.
                    outputStream?.close()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        try {
            // Once the recorder stops, the read loop in resume finds the owner below RESUMED and
            // exits.
            audioRecord.stop()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
