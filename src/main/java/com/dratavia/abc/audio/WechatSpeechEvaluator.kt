/*
 * Posts speech-evaluation requests as JSON to a WeChat HTTP endpoint and republishes every
 * response through one shared PublishSubject. startEvaluation must run first: it stores the
 * reference text and session id, resets the sequence counter and sends an init_stream request.
 * Later sendStream calls send the audio data string as transmit_stream requests. Each request,
 * whether it succeeds or fails, emits exactly one SpeechResult whose last flag mirrors isEnd.
 * Through the singleton, all callers share the session, the counter and the subject.
 */
package com.dratavia.abc.audio

import android.util.Log
import com.dratavia.abc.bean.SpeechResult
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.OkHttpClient
import org.json.JSONObject

class WechatSpeechEvaluator {
    private val tag = "WechatSPE"
    var sessionId: String = ""
        private set
    private var refText: String = ""

    private val httpClient = OkHttpClient.Builder().build()

    private var seq = 0

    private val resultSubject = PublishSubject.create<SpeechResult>()

    init {
        resultSubject.observeOn(io.reactivex.schedulers.Schedulers.io())
    }

    /**
     * Runs synchronously, so the calling thread blocks for the whole HTTP round trip, bounded by
     * the 5 s connect and 2 s read timeouts.
     */
    fun sendStream(data: String, isEnd: Boolean = false, isInit: Boolean = false) {
        val startTime = System.currentTimeMillis()
        val req = JSONObject()
        req.put("appid", "YOUR_WECHAT_APP_ID")
        req.put("session_id", sessionId)
        req.put("work_mode", 0)
        req.put("ref_text", refText)
        req.put("eval_mode", 1)
        req.put("score_coeff", 1.0f)
        req.put("service_type", 0)
        // Init requests carry no seq or audio and leave seq unchanged, so after an init the
        // transmits go out as seq 0, 1, 2 and so on.
        if (isInit) {
            req.put("mode", "init_stream")
        } else {
            req.put("seq", seq)
            req.put("is_end", if (isEnd) 1 else 0)
            req.put("voice_file_type", 1)
            req.put("voice_encode_type", 1)
            req.put("user_voice_form_data", data)
            req.put("mode", "transmit_stream")
            seq++
        }
        Log.i(tag, "$isEnd $req")
        val requestContent = req.toString().toByteArray()
        var result: String = ""
        var conn: HttpURLConnection? = null
        try {
            var url = URL("https://api.pr.weixin.qq.com/cgi-bin/wxvoicereco?cmd=19")
            conn = url.openConnection() as HttpURLConnection
            conn.setRequestMethod("POST")
            conn.setDoOutput(true)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Content-Length", requestContent.size.toString())
            conn.setConnectTimeout(5000)
            conn.setReadTimeout(2000)
            conn.connect()
            var os = conn.getOutputStream()
            os.write(requestContent)
            os.flush()
            os.close()
            // A non-200 status leaves result empty, yet a result is still emitted below with the
            // "ase" tag.
            if (conn.getResponseCode() === 200) {
                var inputStream = conn.getInputStream();
                var bufferedReader = BufferedReader(InputStreamReader(inputStream));
                // Only the first line of the response body is kept.
                result = bufferedReader.use { it.readLine() }
            }
            conn.disconnect();
            Log.i(tag, "微信判卷返回：" + isEnd + " " + result)
            resultSubject.onNext(SpeechResult(result, isEnd, sessionId, "ase", System.currentTimeMillis() - startTime))
        } catch (e: Exception) {
            conn?.disconnect()
            resultSubject.onNext(SpeechResult("", isEnd, sessionId, "asr", System.currentTimeMillis() - startTime))

            e.printStackTrace()
        }
    }

    /**
     * Returns the same subject on every call. The init response is emitted before this returns, so
     * a subscriber added afterwards does not receive it.
     */
    fun startEvaluation(answer: String, wx_session_id: String): Observable<SpeechResult>? {
        refText = answer
        sessionId = wx_session_id
        seq = 0
        sendStream("", isInit = true)
        return resultSubject
    }

    companion object {
        /**
         * One instance is shared by every caller and is created on first access.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WechatSpeechEvaluator()
        }
    }
}
