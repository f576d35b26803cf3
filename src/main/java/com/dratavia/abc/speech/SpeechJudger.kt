/*
 * Sends recognized speech text together with the expected answer text to a remote judging service
 * on a background coroutine, then returns the result through the callback. judgeAsync launches
 * judgeNet in GlobalScope. judgeNet builds a JSON body and POSTs it with 2-second timeouts,
 * reading the response body only on HTTP 200. In its finally block it stamps timing fields on the
 * bean relative to startTime and then invokes the callback. The callback is cleared after a
 * finished bean, so any later results are dropped.
 */
package com.dratavia.abc.speech

import com.dratavia.core.AppSession
import com.dratavia.abc.bean.AnswerHit
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.utils.JsonHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * 语音接口
 * */
class SpeechJudger(private var callback: ((SpeechCallBackBean) -> Unit)?, private val answerDetail2: String, private val startTime: Long) {

    /**
     * Returns at once, and several calls can run concurrently, so callbacks may arrive in a
     * different order than the calls were made.
     */
    fun judgeAsync(data: SpeechCallBackBean, round: Int, speechResultMiddle_totalHit: Array<AnswerHit>) {
        GlobalScope.launch {
            judgeNet(data, round, speechResultMiddle_totalHit)
        }
    }

    fun clear() {
    }

    private fun judgeNet(bean: SpeechCallBackBean, round: Int, hits: Array<AnswerHit>) {
        // The request ID joins the user ID with the current millisecond time and is sent both in
        // the body and in the query string.
        val requestID = "${AppSession.getDrataviaId()}-${System.currentTimeMillis()}"
        val currentTime = System.currentTimeMillis()
        // Offsets are measured from the constructor's startTime; for example, startTime 1000 and
        // now 1350 give 350.
        bean.judge_net_begin = currentTime - startTime
        val paramJson = JsonHelper()
            .put("destStr", answerDetail2)
            .put("srcStr", bean.result)
            .put("requestID", requestID)
            .put("drataviaID", AppSession.getDrataviaId().toString())
            .put("isASRFinished", if (bean.isFinish) 1 else 0)
            .put("from", if (AppSession.isPad()) "Apad" else "Aphone")
            .put("round", round)
            .put("speechResultMiddle_totalHit", hits)
            .toJsonString()
        // This stays empty when the status is not 200 or the request throws, and the empty string
        // is then what the callback receives.
        var judgeNetJson = ""
        var connection: HttpURLConnection? = null
        try {
            connection = URL("https://www.speechapp.example/judgeSpeech/?requestID=${requestID}").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 2000
            connection.readTimeout = 2000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.connect()
            connection.outputStream.use {
                it.write(paramJson.toByteArray())
                it.flush()
            }
            if (connection.responseCode == 200) {
                judgeNetJson = connection.inputStream.use { input ->
                    InputStreamReader(input).use { reader ->
                        BufferedReader(reader).use { it.readText() }
                    }
                }
            }
            printIfEnabled(AppSession.isDebug(), "语音服务 发送：$paramJson \n返回数据：$judgeNetJson")
        } catch (e: Throwable) {
            // Any Throwable, timeouts included, is printed and swallowed, so the finally block
            // still reports back.
            e.printStackTrace()
        } finally {
            connection?.disconnect()
            // This runs on both success and failure, so each call yields one callback while the
            // callback is still set.
            bean.judge_net_completed = System.currentTimeMillis() - startTime
            bean.judgeNet = judgeNetJson
            bean.networkJudgeCost = System.currentTimeMillis() - currentTime
            bean.requestID = requestID
            // Locking this instance keeps one thread from invoking the callback while another
            // clears it; once a finished bean passes through, later results are dropped.
            synchronized(this) {
                callback?.invoke(bean)
                if (bean.isFinish) {
                    callback = null
                }
            }
        }
    }
}
