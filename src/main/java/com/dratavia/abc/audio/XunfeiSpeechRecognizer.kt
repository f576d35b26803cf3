/*
 * Runs a cloud English speech recognizer and scores the recording in one of two ways. In streaming
 * mode it sends audio to WechatSpeechEvaluator. In push-to-talk mode it converts the saved WAV to
 * MP3 and passes that to PhonicsEvaluator. startRecognition configures a session and starts
 * listening, and the recognizer callbacks then drive the flow. Audio bytes from volume callbacks
 * are batched and posted to a background HandlerThread, whose messages start, feed and finish the
 * evaluation. Results reach the caller as JSON objects whose "content" holds the recognized text
 * and the score joined by "||". A five-second silence timer and error 10118 both broadcast a
 * not-speaking intent.
 */
package com.dratavia.abc.audio

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import com.blankj.utilcode.util.EncodeUtils
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.dratavia.abc.bean.UnisoundPhonics
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.module.basic.application.BaseApplication
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class XunfeiSpeechRecognizer
    : Handler.Callback, InitListener, RecognizerListener {

    private val logTag = "XunSpeechMangaer"
    // Created in init with fixed parameters; startRecognition overwrites vad_bos, vad_eos and the
    // audio path for each session.
    private val recognizer: SpeechRecognizer

    private var unisoundPhonics: UnisoundPhonics? = null
    private var answerText: String? = null
    private var jsonCallback: ((JSONObject) -> Unit)? = null
    private var resultDisposable: Disposable? = null
    private var isPushToTalk = false
    private var volumeCallback: ((Int) -> Unit)? = null

    private var listener:SpeechCallback?= null
    // Replaced by each startRecognition call and passed to the evaluator when message 0 is
    // handled.
    private var wxSessionId = System.currentTimeMillis().toString()

    // Set by onError, reset to 0 in onBeginOfSpeech, and copied into every JSON result.
    var errorCode: Int = 0
        private set

    // Accumulates partial result strings across onResult calls and is cleared in onBeginOfSpeech.
    private var recognizedText: String = ""
    var audioPath: String? = ""
        private set

    // Is lateinit, so it is checked with isInitialized before each dispose.
    private lateinit var timeoutTimer: Disposable
    // Set when the silence timer or error 10118 fires; the volume subscriber reads it to decide
    // whether to send the cancel broadcast.
    private var timedOut: Boolean = false
    private var voiceDetected: Boolean = false
    private var volumeSubject: PublishSubject<Int>? = null
    private var byteSubject: PublishSubject<Byte>? = null
    // Becomes true once the evaluator reports its last result; after that, chunk messages and the
    // final is_end send are skipped.
    private var finished: Boolean = false

    // Does not clear earlier callbacks or queued handler messages; reset does that.
    fun startRecognition(answer: String?, vadEos: Int, pushToTalk: Boolean, phonics: UnisoundPhonics?, wx_session_id:String, jsonCallback: ((JSONObject) -> Unit)?, volumeCallback: ((Int) -> Unit)?) {
        wxSessionId = wx_session_id
        this.answerText = answer
        this.jsonCallback = jsonCallback
        isPushToTalk = pushToTalk
        unisoundPhonics = phonics
        this.volumeCallback = volumeCallback
        recognizer.setParameter("vad_bos", "6000")
        recognizer.setParameter("vad_eos", vadEos.toString())
        // Each session gets a new timestamped WAV file, which the recognizer writes and the
        // push-to-talk conversion later reads.
        audioPath = StorageUtils.getDownloadPath() + "${System.currentTimeMillis()}.wav"
        recognizer.setParameter("asr_audio_path", audioPath)
        recognizer.startListening(this)

        volumeSubject = PublishSubject.create()
        // Groups ten volume readings at a time. If the readings sum to 70 the average is 7 and the
        // group passes. The first passing group marks voice as detected, and if the timeout was
        // already announced it sends the cancel broadcast and stops volume tracking.
        volumeSubject?.buffer(10)?.filter(VolumeFilter)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            voiceDetected = true
            if (timedOut) {
                LocalBroadcastManager.getInstance(BaseApplication.context.applicationContext).sendBroadcast(Intent("com.dratavia.abc.huawei.not.tell.cancle"))
                volumeSubject?.onComplete()
                volumeSubject = null
            }
        }
        // Disposing the previous timer keeps an earlier session's timer from firing into this one.
        if (::timeoutTimer.isInitialized) timeoutTimer.dispose()
        // Fires once after 5 s. If no passing volume group has been seen and no result is final,
        // it flags the timeout on the main thread and broadcasts.
        timeoutTimer = Observable.timer(5, TimeUnit.SECONDS).subscribe {
            if (!voiceDetected && !finished) {
                BaseApplication.runOnMainThread {
                    timedOut = true
                    LocalBroadcastManager.getInstance(BaseApplication.context.applicationContext).sendBroadcast(Intent("com.dratavia.abc.huawei.not.tell"))
                }
            }
        }
        byteSubject = null
        // Byte streaming runs only in non-push-to-talk mode with a non-empty answer; otherwise
        // byteSubject stays null and bytes are dropped.
        if (!answer.isNullOrEmpty() && !pushToTalk) {
            byteSubject = PublishSubject.create()
            // Emits 16384-byte chunks on the thread that pushes the bytes. Each chunk becomes a
            // message 2, so the HTTP call runs on the handler thread rather than in the recognizer
            // callback.
            byteSubject?.buffer(16 * 1024)?.subscribe {
                val msg = handler.obtainMessage(2)
                val bundle = Bundle()
                bundle.putByteArray("data", it.toByteArray())
                msg.data = bundle
                handler.sendMessage(msg)
            }
        }
    }

    private fun stopListening() {
        if (recognizer.isListening) {
            recognizer.stopListening()
        }
        volumeSubject?.onComplete()
        volumeSubject = null
    }

    override fun onInit(code: Int) {
    }

    private val handler: Handler

    // Stops only capture and volume tracking; the timer, callbacks and the evaluator subscription
    // remain.
    fun stop() {
        stopListening()
    }

    // Removes queued messages 0 to 2, stops the recognizer, drops both callbacks and disposes the
    // timer and the evaluator subscription.
    fun reset() {
        for (i in 0..2) {
            if (handler.hasMessages(i))
                handler.removeMessages(i)
        }
        if (recognizer.isListening) {
            recognizer.stopListening()
        }
        volumeSubject?.onComplete()
        volumeSubject = null
        jsonCallback = null
        if (::timeoutTimer.isInitialized) timeoutTimer.dispose()
        resultDisposable?.dispose()
        handler.removeMessages(1)
        handler.removeMessages(0)
        volumeCallback = null
    }

    init {
        recognizer = SpeechRecognizer.createRecognizer(BaseApplication.context, this)
        recognizer.setParameter("cloud_grammar", null)
        recognizer.setParameter("subject", null)
        recognizer.setParameter("result_type", "plain")
        recognizer.setParameter("engine_type", "cloud")
        recognizer.setParameter("language", "en_us")
        recognizer.setParameter("vad_enable", "1")
        // prefix timeout
        recognizer.setParameter("vad_bos", "6000")
        //suffix timeout
        recognizer.setParameter("vad_eos", "1000")
        recognizer.setParameter("asr_ptt", "0")
        recognizer.setParameter("audio_format", "wav")
        val mHandlerThread = HandlerThread("com.example.xunfei")
        mHandlerThread.start()
        // The handler's single looper runs the evaluator's network calls one at a time in the
        // order the messages were queued.
        handler = Handler(mHandlerThread.looper, this)
    }

    // what: 0 starts the evaluation session, 1 sends the final chunk, 2 sends a streamed chunk
    override fun handleMessage(msg: Message?): Boolean {
        val byteArray = msg?.data?.getByteArray("data")
        // A message with no bundle or an empty array yields an empty data string, which is what
        // message 1 sends.
        val data = if ((byteArray?.size ?: 0) > 0) EncodeUtils.base64Encode2String(byteArray) else ""
        when (msg?.what) {
            // Chunks that arrive after the last evaluator result are dropped.
            2 -> {
                if (!finished)
                    WechatSpeechEvaluator.instance.sendStream(data, false)
            }
            0 -> {
                answerText?.let { text ->
                    resultDisposable = WechatSpeechEvaluator.instance.startEvaluation(text, wxSessionId)?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
                        Log.i(logTag, "wechatResult:" + it)
                        if (it.isLast) {
                            finished = true
                            val jsonObject = JSONObject()
                            jsonObject.put("path", audioPath)
                            jsonObject.put("from", it.from)
                            jsonObject.put("wx_session_id", it.wx_session_id)
                            jsonObject.put("content", "$recognizedText||${it.result}")
                            jsonObject.put("wechatCost", it.wechatCost)
                            jsonObject.put("errorCode", errorCode)
                            jsonObject.put("isFinished", if (it.isLast) 1 else 0)
                            jsonCallback?.invoke(jsonObject)
                            // Disposing after the last result keeps later sessions' emissions on
                            // the shared subject from reaching this subscription.
                            resultDisposable?.dispose()
                        }
                    }
                }
            }
            1 -> {
                // Sends the is_end=1 request; this transmit carries no audio.
                WechatSpeechEvaluator.instance.sendStream(data, true)
            }
        }
        return true
    }

    // Each callback forwards the volume to the caller and the volume filter, and the raw bytes to
    // the listener and the byte stream.
    override fun onVolumeChanged(volume: Int, data: ByteArray?) {
        volumeCallback?.invoke(volume)
        volumeSubject?.onNext(volume)
        data?.let {
            listener?.onPCM(it)
        }
        // Bytes go in one at a time, so 16384 of them make one chunk message.
        data?.forEach {
            byteSubject?.onNext(it)
        }
    }

    // Partial results accumulate, and the final one selects the scoring path for the mode.
    override fun onResult(result: RecognizerResult?, isLast: Boolean) {
        recognizedText += result?.resultString ?: ""
        if (isLast) {
            stopListening()
            // On success the result is tagged "yunzhisheng"; on conversion failure it is tagged
            // "asr" with an empty score after "||".
            if (isPushToTalk) {
                AndroidAudioConverter.with(BaseApplication.context)
                        // Your current audio file
                        .setFile(File(audioPath))

                        // Your desired audio format
                        .setFormat(AudioFormat.MP3)

                        // An callback to know when conversion is finished
                        .setCallback(object : IConvertCallback {
                            override fun onSuccess(convertedFile: File?) {
                                val now = System.currentTimeMillis()
                                com.orhanobut.logger.Logger.i("转换成功：" + convertedFile?.absolutePath)
                                // The callback is posted to the main thread, and wechatCost here
                                // counts time from the end of conversion.
                                PhonicsEvaluator(unisoundPhonics, convertedFile) {
                                    val jsonObject = JSONObject()
                                    jsonObject.put("content", "$recognizedText||${it}")
                                    jsonObject.put("path", audioPath)
                                    jsonObject.put("wx_session_id", "0")
                                    jsonObject.put("isFinished", 1)
                                    jsonObject.put("from", "yunzhisheng")
                                    jsonObject.put("errorCode", errorCode)
                                    jsonObject.put("wechatCost", System.currentTimeMillis() - now)
                                    BaseApplication.runOnMainThread {
                                        jsonCallback?.invoke(jsonObject)
                                    }
                                }
                            }

                            override fun onFailure(error: Exception?) {
                                com.orhanobut.logger.Logger.i("转换失败")
                                error?.printStackTrace()
                                val jsonObject = JSONObject()
                                jsonObject.put("content", "$recognizedText||")
                                jsonObject.put("path", audioPath)
                                jsonObject.put("wx_session_id", "0")
                                jsonObject.put("isFinished", 1)
                                jsonObject.put("from", "asr")
                                jsonObject.put("wechatCost", 0L)
                                jsonObject.put("errorCode", errorCode)
                                jsonCallback?.invoke(jsonObject)
                            }
                        }).convert()
            } else {
                // Completing the subject flushes the remaining bytes as one last message 2, queued
                // before message 1, so the handler sends the final audio before the is_end
                // request.
                byteSubject?.onComplete()
                // The end request is skipped if the evaluator has already reported its last
                // result.
                if (!finished)
                    handler.sendEmptyMessage(1)
            }
        } else {
            // Partial text is forwarded only in streaming mode, with isFinished 0 and an empty
            // score after "||".
            if (!isPushToTalk) {
                val jsonObject = JSONObject()
                jsonObject.put("path", audioPath)
                jsonObject.put("content", "$recognizedText||")
                jsonObject.put("wechatCost", 0)
                jsonObject.put("wx_session_id", WechatSpeechEvaluator.instance.sessionId)
                jsonObject.put("isFinished", 0)
                jsonObject.put("from", "asr")
                jsonObject.put("errorCode", errorCode)
                jsonCallback?.invoke(jsonObject)
            }
        }
    }

    override fun onEndOfSpeech() {
    }

    // Per-session flags are reset here rather than in startRecognition, so they keep the previous
    // session's values until the recognizer reports that speech has begun.
    override fun onBeginOfSpeech() {
        errorCode = 0
        recognizedText = ""
        finished = false
        voiceDetected = false
        timedOut = false
        if (!isPushToTalk) {
            answerText?.let {
                // Message 0 is queued before any chunk this session posts later, so the init
                // request reaches the evaluator ahead of every transmit.
                handler.sendEmptyMessage(0)
            }
        }
    }

    override fun onEvent(arg0: Int, arg1: Int, arg2: Int, arg3: Bundle?) {
    }

    override fun onError(error: SpeechError?) {
        errorCode = error?.errorCode ?: 0
        // This code triggers the same timeout flag and broadcast as the five-second timer.
        if (error?.errorCode == 10118) {
            BaseApplication.runOnMainThread {
                timedOut = true
                LocalBroadcastManager.getInstance(BaseApplication.context.applicationContext).sendBroadcast(Intent("com.dratavia.abc.huawei.not.tell"))
            }
        }
        error?.printStackTrace()
    }

    // passes only full volume windows whose average is above 6
    private object VolumeFilter : Predicate<List<Int>> {
        override fun test(t: List<Int>): Boolean {
            // The size check rejects the shorter leftover group that the ten-reading buffer emits
            // on completion, and ten readings of exactly 6 fail because the comparison is strict.
            return t.size > 9 && t.average() > 6
        }
    }

    companion object {
        /**
         * One recognizer, and the single HandlerThread it starts, is shared across all sessions.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            XunfeiSpeechRecognizer()
        }
    }
}
