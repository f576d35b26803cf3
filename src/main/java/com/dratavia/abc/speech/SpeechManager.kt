/*
 * Runs one speech recognition session at a time. startRecognition resets the per-session state,
 * picks the services, attaches one evaluator per service (or one per key) to an engine and
 * prepares it. Evaluators report through sessionCallback, which queues each result on a private
 * HandlerThread. There, handleMessage merges the results per service, fills the shared
 * SpeechCallBackBean, and either passes it to SpeechJudger or posts it to the main thread.
 * stopRecognition tears the engine down, can deliver a final result, and queues a clearing message
 * behind any pending results.
 */
package com.dratavia.abc.speech

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.abc.bean.AnswerHit
import com.dratavia.abc.bean.DrataviaASRParams
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.SpeechService
import com.dratavia.abc.bean.UnisoundPhonics
import com.dratavia.abc.bean.VoiceResult
import com.dratavia.abc.utils.JsonHelper
import com.tencent.bugly.crashreport.CrashReport
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class SpeechManager : Handler.Callback {
    companion object {
        /**
         * SYNCHRONIZED mode creates only one instance even when the first calls race, so
         * getInstance and getInstanceLazy return the same object.
         */
        private val instanceLazy: Lazy<SpeechManager> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                SpeechManager()
            }

        fun getInstance(): SpeechManager {
            return instanceLazy.value
        }

        fun getInstanceLazy() = instanceLazy.value
    }

    /**
     * Replaced on every startRecognition and set to null by stopRecognition, so each use goes
     * through a safe call.
     */
    private var engine: SpeechEvaluator? = null
    private var speechConfig: com.dratavia.abc.audio.SpeechCallback? = null
    private lateinit var workHandler: Handler
    private val mainHandler = Handler(Looper.getMainLooper())
    private var startTime = System.currentTimeMillis()
    private var callBackBean: SpeechCallBackBean? = null
    private var resultCallback: ((SpeechCallBackBean) -> Unit)? = null
    private var netJudge: SpeechJudger? = null
    /**
     * Starts from the template and is overwritten by each startRecognition; it decides whether a
     * result goes to netJudge or straight to resultCallback.
     */
    private var serverJudge = false
    private var answerHitCallback: ((Array<AnswerHit>, Array<AnswerHit>) -> Unit)? = null
    private var judgeCount = 1
    /**
     * Keys are the word plus its position, for example word "cat" at index 0 gives "cat0". The map
     * is written on the work thread and cleared by startRecognition on the caller's thread, hence
     * the concurrent map.
     */
    private val middleHitIncrease: MutableMap<String, AnswerHit> = ConcurrentHashMap()

    init {
        //初始化handler
        val workThread = HandlerThread("com.dratavia.speech")
        workThread.start()
        // Passing this as the callback routes every message on the work looper to handleMessage.
        workHandler = Handler(workThread.looper, this)
        serverJudge = AppSettings.currentTemplate?.ASR_server_judge == 1
    }

    /**
     * The running engine takes the new listener and stays referenced, so it can still be
     * stopped or cancelled.
     */
    fun setSpeechConfig(speechConfig: com.dratavia.abc.audio.SpeechCallback?) {
        this.speechConfig = speechConfig
        engine?.listener = speechConfig
    }

    fun register(speechConfig: com.dratavia.abc.audio.SpeechCallback?) = setSpeechConfig(speechConfig)

    /**
     * For each service name, a list of results where a refTextID selects the slot to replace.
     */
    private val resultDetail = ConcurrentHashMap<String, ArrayList<VoiceResult>>()
    /**
     * Evaluators may call this from any thread; copying the values into a Bundle lets
     * handleMessage process them one at a time. When extra is null, the Bundle lacks those keys,
     * so the reader gets 0 for wechatCost and errorCode and null for from.
     */
    private val sessionCallback: (String, String, VoiceResult, JsonHelper?, Boolean) -> Unit =
        { serverName, answer, result, extra, isLast ->
            val msg = workHandler.obtainMessage(0)
            val data = Bundle()
            data.putString("name", serverName)
            data.putString("answer", answer)
            data.putBoolean("isLast", isLast)
            if (extra != null) data.putLong("wechatCost", extra.getLong("wechatCost"))
            if (extra != null) {
                extra.getString("from")?.let {
                    data.putString("from", it)
                }
            }
            if (extra != null) data.putInt("errorCode", extra.getInt("errorCode"))
            msg.data = data
            msg.obj = result
            workHandler.sendMessage(msg)
        }

    /**
     * Runs on the "com.dratavia.speech" thread. What 0 carries one engine result and what 1 clears
     * per-session state, so the clearing is queued behind any results already waiting.
     */
    override fun handleMessage(msg: Message?): Boolean {
        if (msg?.what == 0) {
            val data = msg.data
            val serverName = data.getString("name")
            val answer = data.getString("answer")
            val isLast = data.getBoolean("isLast")
            val result = msg.obj as VoiceResult
            if (serverName == "drataviaASR") {
                //提叉中间结果
                if (serverJudge) {
                    // A stored key is replaced only when its hit goes from 0 to 1, so an entry
                    // already counted as hit is never downgraded by a later partial result.
                    val middle = result.middleHitIncrease()
                    middle?.forEachIndexed { index, answerHit ->
                        val key = answerHit.word + index
                        //已经有在答案中的，就不在替换
                        if (middleHitIncrease.containsKey(key)) {
                            if (middleHitIncrease[key]?.hit == 0 && answerHit.hit == 1)
                                middleHitIncrease[key] = answerHit
                        } else
                            middleHitIncrease[key] = answerHit
                    }
                }
                //如果符合endASR规则
                if (result.needEndASR((engine?.timeout ?: 1000) / 1000.0f)) {
                    cancelEngine()
                }
                //重置计时器
                if (result.receivedText()) {
                    engine?.resetTimeout()
                }
                //提交中间结果
                answerHitCallback?.apply { result.answerHit(this) }
            }

            if (isLast) {
                // Entries have the form "serverName_answer", matching the keys given to
                // startEvaluation; once the list is empty, isFinish becomes true below.
                pendingKeys?.remove("$serverName" + "_" + answer)
            }
            val resultId = result.refTextID
            // If the list already holds refTextID + 1 items, the last slot is replaced; otherwise
            // the result is appended. With size 2, refTextID 1 overwrites index 1 and refTextID 2
            // appends. A service missing from the map stores nothing.
            if (resultDetail[serverName]?.size == resultId + 1) {
                resultDetail[serverName]?.set(resultId, result)
            } else
                resultDetail[serverName]?.add(result)
            engine?.getAnswer()?.let { callBackBean?.wavPath = it }
            //网络延迟时间
            val wechatCost = data.getLong("wechatCost")
            callBackBean?.wechatCost = wechatCost
            data.getString("from")?.let { callBackBean?.from = it }
            val errorCode = data.getInt("errorCode")

            callBackBean?.errorCode = errorCode
            try {
                // The whole map is serialized on every result; if that fails, the error is
                // reported and result keeps its previous value.
                callBackBean?.result = AppSession.getGson().toJson(resultDetail)
            } catch (e: Throwable) {
                CrashReport.postCatchedException(e)
            }
            callBackBean?.apply {
                // pendingKeys refers to the engine's answers list, so this is true only after
                // every expected last result has arrived.
                isFinish = pendingKeys.isNullOrEmpty()
                //只有服务端判断的时候，才会有中间结果
                if (serverJudge) {
                    netJudge?.judgeAsync(this, judgeCount, middleHitIncrease.values.toTypedArray())
                } else {
                    judgeNet = ""
                    networkJudgeCost = 0
                    requestID = ""
                    //切换到主线程
                    mainHandler.post {
                        resultCallback?.invoke(this)

                        if (callBackBean?.isFinish == true) {
                            resultCallback = null
                        }
                    }
                }
            }
        } else if (msg?.what == 1) {
            // Runs after any what-0 messages that were already queued, so those results are
            // handled before the state goes away.
            answerHitCallback = null
            pendingKeys?.clear()
            resultDetail.clear()
        }
        return true
    }

    /**
     * Swapped for the engine's answers list at the end of startRecognition.
     */
    private var pendingKeys: MutableList<String>? = arrayListOf()

    //开始识别的入口,同步方式调用
    fun startRecognition(
        //识别的唯一的Id
        sessionId: Long,
        //识别的结果
        callback: ((SpeechCallBackBean) -> Unit)?,
        //中间回调
        answerHitCallback: ((Array<AnswerHit>, Array<AnswerHit>) -> Unit)?,
        //答案列表
        keys: List<String>?,
        //引擎设定参数
        services: List<SpeechService>?,
        //最终结果用网络判断的answer_detail参数
        answerDetail2: String,
        //音素评测参数
        phonics: UnisoundPhonics?,
        //是否服务端判断答案
        serverJudge: Boolean = AppSettings.currentTemplate?.ASR_server_judge == 1,
        //ASR，识别结果超时,多少秒之后没有变化，就提交结果
        timeoutSeconds: Float = 1f,
        //答案loop的次数
        judgeCount: Int = 1,
        tempEngine: SpeechEvaluator? = null,
        //取录音文件的过程
        process: ((Int) -> Unit)? = null
    ) {
        // Drops a clearing message still queued from an earlier stop, which would otherwise wipe
        // this new session's state.
        workHandler.removeMessages(1)
        netJudge?.clear()
        middleHitIncrease.clear()
        this.judgeCount = judgeCount
        this.answerHitCallback = answerHitCallback
        this.serverJudge = serverJudge
        if (this.serverJudge)
            netJudge = SpeechJudger(callback, answerDetail2, sessionId)
        callBackBean = SpeechCallBackBean()
        callBackBean?.wx_session_id = "$sessionId"
        callBackBean?.sendTime = sessionId
        resultCallback = callback
        startTime = sessionId
        pendingKeys?.clear()
        resultDetail.clear()

        // With no services given, both defaults are used. A template's main_speech_services then
        // filters them, and a filter that matches nothing starts no evaluators.
        var defaultServices =
            if (services.isNullOrEmpty()) listOf(
                SpeechService("xunfeiASR", null),
                SpeechService("drataviaASR", DrataviaASRParams("{}"))
            )
            else services
        AppSettings.currentTemplate?.apply {
            main_speech_services?.let {
                defaultServices = defaultServices.filter {
                    it.serverName in main_speech_services
                }
            }
        }

        // The previous engine is stopped before the new one is chosen, so two engines never record
        // at once through this manager.
        engine?.stop()
        engine = tempEngine ?: AsrRecorder.instance
        // The recorder then holds only this session's evaluators.
        engine?.resume()
        engine?.onProgress = process
        engine?.startTime = sessionId
        // A zero or negative timeout keeps whatever timeout the engine already had.
        if (timeoutSeconds > 0) {
            engine?.timeout = (1000 * timeoutSeconds).toInt()
        }
        engine?.listener = speechConfig
        // Only non-zero timestamps are copied, so a later report with 0 does not erase an earlier
        // value.
        engine?.onScore = { firstVoice: Long, eof: Long, completed: Long ->
            if (firstVoice != 0L) callBackBean?.first_voice_recevied = firstVoice
            if (eof != 0L) callBackBean?.ifly_eof = eof
            if (completed != 0L) callBackBean?.ifly_complated = completed
        }

        defaultServices?.forEach { speechService ->
            val ref = speechService.serverName
            if (!resultDetail.containsKey(ref)) {
                resultDetail[ref] = arrayListOf()
            }
            // Only hivoicePhoneASE and drataviaASR use this single text; an absent or empty key
            // list gives "".
            val keyText = keys?.firstOrNull() ?: ""
            //对不同的引擎声明不同的数据流
            when (ref) {
                "hivoicePhoneASE" -> {
                    engine?.startEvaluation(
                        "${ref}_${keyText}",
                        PhonicsSpeechEvaluator(ref, keyText, phonics, sessionCallback)
                    )
                }
                "drataviaASR" -> {
                    // Without service params, a JSON body with type "ASR" and the key text is
                    // built.
                    engine?.startEvaluation(
                        "${ref}_${keyText}",
                        SpeechStreamer(
                            ref,
                            keyText,
                            sessionCallback,
                            0,
                            "$sessionId" + AppSession.getDrataviaId(),
                            speechService.params
                                ?: DrataviaASRParams(
                                    JsonHelper(
                                        JSONObject().put("type", "ASR").put("text", keyText).toString()
                                    ).toJsonString()
                                ),
                            sessionId,
                        ) { callVolume, drataviaCompleted ->
                            if (callVolume != 0L) callBackBean?.dratavia_call_end = callVolume
                            if (drataviaCompleted != 0L) callBackBean?.dratavia_completed = drataviaCompleted
                        })
                }
                "wechatASE" -> {
                    // One evaluator is registered per key, keyed "wechatASE_<key>", with the key's
                    // position passed as its index.
                    keys?.forEachIndexed { index, key ->
                        engine?.startEvaluation(
                            "${ref}_${key}", WeChatVoiceEvaluator(
                                ref,
                                key,
                                sessionCallback,
                                index,
                                "$sessionId" + AppSession.getDrataviaId(),
                                sessionId
                            ) { callVolume, drataviaCompleted ->
                                if (callVolume != 0L) {
                                    callBackBean?.wechat_call_end = callVolume
                                }
                                if (drataviaCompleted != 0L) {
                                    callBackBean?.wechat_completed = drataviaCompleted
                                }
                            }
                        )
                    }
                }
                "hivoiceASE" -> {
                    // One evaluator receives the whole key list and is registered under
                    // "hivoiceASE_"; with null keys, nothing is started.
                    keys?.apply {
                        engine?.startEvaluation(
                            "${ref}_",
                            GrammarSpeechEvaluator(this, ref, sessionCallback)
                        )
                    }
                }
            }
        }
        // Read after every evaluator is registered; handleMessage removes entries from this same
        // list.
        pendingKeys = engine?.answers
        // Runs last, after the listener, callbacks and evaluators are in place.
        engine?.prepare()
    }

    //识别结束的入口
    fun stopRecognition(sendResult: Boolean = false) {
        engine?.stop()
        engine = null
        // Results still queued and not yet processed are discarded.
        workHandler.removeMessages(0)
        val cur = callBackBean
        // A final result is sent only when asked for and not yet sent. isFinish is set first, so
        // handleMessage and this path do not both deliver it.
        if (sendResult && cur != null && !cur.isFinish) {
            cur.isFinish = true
            if (serverJudge)
                netJudge?.judgeAsync(cur, judgeCount, middleHitIncrease.values.toTypedArray())
            else {
                cur.judgeNet = ""
                cur.networkJudgeCost = 0
                cur.requestID = ""
                //切换到主线程
                mainHandler.post {
                    resultCallback?.invoke(cur)
                    resultCallback = null
                }
            }
        } else {
            // Without a final delivery, the session's bean, callback and judger are all released.
            callBackBean = null
            resultCallback = null
            netJudge?.clear()
            netJudge = null
        }
        // Queued last, so the clearing runs after anything already on the work thread.
        workHandler.sendEmptyMessage(1)
    }

    fun cancelEngine() {
        engine?.cancel()
    }

    fun getWavPath(): String? = engine?.getAnswer()
    /**
     * Posting defers the stop to the main thread, so stopRecognition runs there rather than on the
     * caller's thread.
     */
    fun finishRecognitionAsync() {
        mainHandler.post {
            stopRecognition(true)
        }
    }
}
