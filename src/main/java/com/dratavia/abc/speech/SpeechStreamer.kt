/*
 * Streams audio chunks for one session to a speech service and reports each response through the
 * callback. Each upload carries an increasing sequence number. onError sends data chunks with
 * isEnd 0, and evaluate sends an empty closing chunk with isEnd 1. uploadChunk blocks on a
 * synchronous OkHttp call with 3-second timeouts, counts requests that threw, reports timing
 * through timeCallBack, and passes the raw response with packet totals to the callback. A
 * finishing upload calls release, which clears the callback so later responses go nowhere.
 */
package com.dratavia.abc.speech

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.dratavia.core.AppSession
import com.dratavia.abc.bean.DrataviaASRParams
import com.dratavia.abc.bean.VoiceResult
import com.dratavia.abc.utils.JsonHelper
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

class SpeechStreamer(parentName: String,
                     answer: String,
                     private var callback: ((String, String, VoiceResult, JsonHelper, Boolean) -> Unit)?,
                     private val round: Int,
                     private val sessionID: String,
                     params: DrataviaASRParams,
                     private val startTime: Long,
                     private val timeCallBack: (Long, Long) -> Unit)
    : SpeechAnswer(parentName, answer), EvaluationListener {
    private val asrParams = params
    @Volatile
    private var seqCounter = 0
    /**
     * Counts only uploads whose request threw; a response with any HTTP status still counts as
     * delivered.
     */
    private var lossCount = 0
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .build()
    private val jsonParser = JsonParser()

    override fun onStart() {
    }

    override fun onStop() {
    }

    /**
     * Audio data arriving here is sent as a non-final packet, and a null chunk is sent as an empty
     * string.
     */
    override fun onError(voiceData: String?) {
        uploadChunk(voiceData ?: "", false)
    }

    /**
     * The final packet carries no audio, and the arguments are not used.
     */
    override fun evaluate(wavPath: String, textASR: String, finished: Boolean) {
        uploadChunk("", true)
    }

    override fun release() {
        callback = null
    }

    private fun uploadChunk(chunk: String, isFinish: Boolean) {
        var finish = isFinish
        if (finish) {
            // The first timeCallBack argument marks when the end was requested, relative to
            // startTime; the second slot is 0 here.
            timeCallBack(System.currentTimeMillis() - startTime, 0L)
        }

        // When the ASR params have no speechInfo, a default object of type ASR carrying the
        // expected answer is built, and JsonPrimitive quotes and escapes the answer text.
        val json = JsonHelper().put("sessionID", sessionID)
            .put("seqID", seqCounter++)
            .put("isEnd", if (finish) 1 else 0)
            .put("voiceDataInBase64", chunk)
            .put("userID", AppSession.getDrataviaId().toString())
            .put("speechInfo", asrParams.speechInfo ?: JsonHelper("{\"type\":\"ASR\",\"text\":${JsonPrimitive(answer)}}").getJsonObject())
            .toJsonString()

        val result = runCatching {
            val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
            val request = Request.Builder()
                .url("https://www.speechapp.example/speechService/?sessionID=${sessionID}")
                .post(requestBody)
                .build()
            val response = httpClient.newCall(request).execute()
            response.body()?.string() ?: ""
        }
        if (result.isFailure) {
            lossCount += 1
        }
        // A failed request and an empty body both leave an empty string here, which skips the
        // parsing below.
        val json2 = result.getOrNull() ?: ""
        val nowTime = System.currentTimeMillis()
        // The second argument reports when this response arrived; for example, startTime 1000 and
        // now 4200 give 3200.
        timeCallBack(0, nowTime - startTime)

        val extra = JsonObject()
        extra.addProperty("totalPacket", seqCounter)
        extra.addProperty("lossPacket", lossCount)
        if (json2.isNotEmpty()) {
            val parseSuccess = runCatching {
                val jsonElement = jsonParser.parse(json2)
                if (jsonElement.asJsonObject.get("code").asInt == 200) {
                    true
                } else {
                    false
                }
            }
            // A parsable response replaces finish with whether its code is 200, so a code-200
            // reply to a non-final chunk also ends the stream; an unparsable response keeps the
            // original flag.
            finish = parseSuccess.getOrNull() ?: finish
        }
        callback?.invoke(parentName, answer, VoiceResult(json2, answer, round, extra), params.put("wechatCost", (System.currentTimeMillis() - startTime)), finish)
        // Clearing the callback here means no further results are delivered for this streamer.
        if (finish) {
            release()
        }
    }

}
