/*
 * Streams recorded speech to a remote pronunciation-evaluation HTTP service and reports one scored
 * result. Callbacks and the timer only queue numbered messages on a private HandlerThread, so
 * postVoiceData requests run one at a time, in queue order, on that thread. onStop queues the init
 * request and sets up 16384-byte buffering, and each buffer becomes a sequenced transmit packet.
 * The final packet comes from evaluate or from a 7.5-second timer, whichever is first. That
 * packet, or any failed request, invokes resultCallback with isFinal true and then release tears
 * everything down.
 */
package com.dratavia.abc.speech

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.blankj.utilcode.util.EncodeUtils
import com.google.gson.JsonObject
import com.dratavia.abc.bean.VoiceResult
import com.dratavia.abc.utils.JsonHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

class WeChatVoiceEvaluator(parentName: String,
                           answer: String,
                           private var resultCallback: ((parentName: String, answer: String, result: VoiceResult, params: JsonHelper, isFinal: Boolean) -> Unit)?,
                           private val index: Int,
                           private val sessionId: String,
                           private val startTime: Long,
                           private val timeCallback: (intervalTime: Long, deviationTime: Long) -> Unit) :
    SpeechAnswer(parentName, answer), Handler.Callback, EvaluationListener, Callback {

    /**
     * Named after the answer text, owned by this object and quit in release.
     */
    private val handlerThread: HandlerThread = HandlerThread("com.dratavia.wechatase.$answer")
    private val handler: Handler
    private var bufferSubscribe: Disposable? = null
    private var voiceDataStream: PublishSubject<Byte>? = null
    /**
     * Sequence number of transmit packets: the first non-init packet gets 0 and each later one
     * gets one more; the init request carries none.
     */
    private var seq = 0
    private val timeoutTimer: Disposable
    /**
     * Set once the final packet is scheduled, by the timer or by evaluate, so the other path
     * cannot schedule a second one.
     */
    private var packetTimeout = false
    /**
     * Counts every postVoiceData call, init and final included; lossPacket counts calls whose
     * request threw. Both go into the result's extra object.
     */
    private var totalPacket = 0
    private var lossPacket = 0

    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper, this)
        // The timer fires once on RxJava's computation scheduler, off the handler thread; evaluate
        // sets the flag and disposes the timer if it runs first.
        timeoutTimer = Observable.timer(7500, TimeUnit.MILLISECONDS).subscribe {
            if (!packetTimeout) {
                packetTimeout = true
                handler.sendEmptyMessage(2)
            }
        }
    }

    override fun onError(message: String?) {
        // Error text travels as an ordinary non-final payload, so it does not end the evaluation.
        handler.sendMessage(handler.obtainMessage(3).apply {
            obj = message
        })
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is not used; closing it frees the connection.
        response.close()
    }

    override fun onFailure(call: Call, e: IOException) {}

    override fun handleMessage(msg: Message?): Boolean {
        // Codes are 0 for init, 1 for an audio buffer, 2 for the final packet and 3 for error
        // text, all handled on handlerThread.
        when (msg?.what) {
            0 -> {
                postVoiceData("", false, true)
            }

            1 -> {
                val dataBytes = msg.data.getByteArray("data")
                // A missing or empty array still sends a packet with an empty payload and uses up
                // a seq.
                val base64 = if ((dataBytes?.size ?: 0) > 0) {
                    EncodeUtils.base64Encode2String(dataBytes)
                } else {
                    ""
                }
                postVoiceData(base64, false)
            }

            2 -> {
                postVoiceData("", true)
            }

            3 -> {
                postVoiceData(msg.obj as? String ?: "", false)
            }

            else -> {
            }
        }
        // Returning true marks the message handled, so Handler skips its own handleMessage.
        return true
    }

    override fun onStop() {
        voiceDataStream =
            PublishSubject.create<Byte>()
        // buffer groups bytes into lists of 16384; toByteArray turns each list into the payload of
        // a message 1.
        bufferSubscribe = voiceDataStream
                ?.buffer(16384)
                ?.subscribe {
                    handler.sendMessage(handler.obtainMessage(1).apply {
                        data.putByteArray("data", it.toByteArray())
                    })
                }
        // The handler queue is first-in first-out, so the init request is sent before any buffer
        // queued after this call.
        handler.sendEmptyMessage(0)
    }

    override fun onStart() {}

    override fun evaluate(wavPath: String, textASR: String, isEnd: Boolean) {
        // A null callback means the result was already reported or the object was released.
        if (packetTimeout || resultCallback == null) {
            return
        }
        packetTimeout = true
        timeoutTimer.dispose()
        handler.sendEmptyMessage(2)
    }

    override fun release() {
        resultCallback = null
        bufferSubscribe?.dispose()
        bufferSubscribe = null
        voiceDataStream?.onComplete()
        voiceDataStream = null
        timeoutTimer.dispose()
        // Once quit, the looper drops pending messages and later sends are not delivered.
        handlerThread.quit()
    }

    private fun postVoiceData(base64: String, isTimeout: Boolean, init: Boolean = false) {
        totalPacket++
        if (isTimeout) {
            // Reports elapsed milliseconds since startTime; the deviation passed here is always 0.
            timeCallback(System.currentTimeMillis() - startTime, 0)
        }
        var response = ""
        val prams = JSONObject()
        prams.put("appid", "YOUR_WECHAT_APP_ID")
        prams.put("session_id", sessionId)
        prams.put("work_mode", 0)
        prams.put("ref_text", answer)
        prams.put("eval_mode", 1)
        prams.put("score_coeff", 1.0f)
        prams.put("service_type", 0)
        // The init request holds only session settings. Later packets add seq, is_end and the
        // audio, e.g. init, then seq 0, 1, 2, then seq 3 with is_end 1.
        if (!init) {
            prams.put("seq", seq)
            prams.put("is_end", if (isTimeout) 1 else 0)
            prams.put("voice_file_type", 1)
            prams.put("voice_encode_type", 1)
            prams.put("user_voice_form_data", base64)
            seq++
        }
        prams.put("mode", if (init) "init_stream" else "transmit_stream")
        val bytes: ByteArray = prams.toString().toByteArray()
        // A failed request or the final packet ends the evaluation and reports the result.
        var failed = false
        var openConnection: HttpURLConnection? = null
        try {
            try {
                val url = URL("https://api.pr.weixin.qq.com/cgi-bin/wxvoicereco?cmd=19")
                val connection = (url.openConnection() as HttpURLConnection).also { openConnection = it }
                connection.requestMethod = "POST"
                connection.doOutput = true
                // A connect or read past 2 s throws, which counts as a lost packet and ends the
                // evaluation.
                connection.connectTimeout = 2000
                connection.readTimeout = 2000
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Content-Length", bytes.size.toString())
                connection.connect()
                connection.outputStream.use { outputStream ->
                    outputStream.write(bytes)
                    //刷新，排出缓冲中的数据
                    outputStream.flush()
                }
                // A non-200 code leaves response empty but is not counted as a failure.
                if (connection.responseCode == 200) {
                    connection.inputStream.use { inputStream ->
                        InputStreamReader(inputStream).use { reader ->
                            BufferedReader(reader).use { bufferReader ->
                                response = bufferReader.readText()
                            }
                        }
                    }
                }
                connection.disconnect()
                // Successful non-final packets leave here; finally still runs but reports nothing.
                if (!isTimeout) {
                    return
                }
            } catch (e: Exception) {
                lossPacket++
                e.printStackTrace()
                failed = true
            }
        } finally {
            openConnection?.disconnect()
            if (isTimeout || failed) {
                val extra = JsonObject()
                extra.addProperty("totalPacket", totalPacket)
                extra.addProperty("lossPacket", lossPacket)
                // The result carries the response text (empty after a failure or non-200), the
                // packet counts, and the cost in ms under wechatCost.
                resultCallback?.invoke(
                    parentName,
                    answer,
                    VoiceResult(response, answer, index, extra),
                    params.put("wechatCost", System.currentTimeMillis() - startTime),
                    true
                )
                // Cleared before release so this result is reported only once. release runs on the
                // handler thread itself, so quit takes effect after this message returns.
                resultCallback = null
                release()
            }
        }
    }
}
