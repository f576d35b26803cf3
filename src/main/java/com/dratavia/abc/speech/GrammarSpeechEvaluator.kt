/*
 * Scores a recorded WAV against a set of acceptable answers by checking for the file after a short
 * delay, converting it to MP3 and posting it with a generated JSGF grammar to a remote evaluation
 * endpoint. The raw server response, or an empty VoiceResult when the file is missing or
 * conversion or upload fails, goes to the callback along with params, to which elapsed
 * milliseconds have been added. Each report path calls release, which nulls the callback so that
 * any later report does nothing. onStart does not wait for a recording and reports the empty
 * result straight away.
 */
package com.dratavia.abc.speech

import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import com.dratavia.abc.api.ApiClient
import com.dratavia.abc.bean.VoiceResult
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.module.basic.application.BaseApplication
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.MediaType
import okhttp3.MultipartBody

class GrammarSpeechEvaluator(answers: List<String>, parentName: String, callback: ((String, String, VoiceResult, JsonHelper, Boolean) -> Unit)?) : SpeechAnswer(parentName),
    EvaluationListener {
    /**
     * Holds the answers joined by "|" to form JSGF alternatives; for example, ["yes","no"] becomes
     * "yes|no".
     */
    private var joinedAnswers = ""
    /**
     * Receives parentName, answer, the VoiceResult, params and true; release sets it to null,
     * which turns every later invoke into a no-op.
     */
    var callback: ((String, String, VoiceResult, JsonHelper, Boolean) -> Unit)? = null
        private set
    /**
     * Cost figures are measured from construction of this object, not from the call to evaluate.
     */
    private val startTime = System.currentTimeMillis()
    /**
     * Kept so that release can cancel a file check that has not yet run.
     */
    private var disposable: io.reactivex.disposables.Disposable? = null
    init {
        this.callback = callback
        answers.forEachIndexed { index, s ->
            joinedAnswers += s + (if (index == answers.size - 1) "" else "|")
        }
    }
    override fun onStart() {
        // Reporting here also releases this object, so a later evaluate cannot reach the callback.
        fallbackResult()
    }

    override fun onStop() {
    }

    override fun evaluate(wavPath: String, textASR: String, flag: Boolean) {
        // Check for the recording after a short delay
        disposable = io.reactivex.Observable.timer(300, TimeUnit.MILLISECONDS)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(io.reactivex.functions.Consumer<Long> {
                com.orhanobut.logger.Logger.d("文件不存在:" + File(wavPath).exists())
                if (File(wavPath).exists()) {
                    convertAndUpload(wavPath)
                } else {
                    com.orhanobut.logger.Logger.e("文件不存在:" + wavPath)
                    fallbackResult()
                }
            })
    }

    private fun convertAndUpload(wavPath: String) {
        // Builds the JSON sent in the "text" form field. The grammar's main rule puts the answer
        // alternatives between <s> and </s>, and its inner quotes are escaped because the grammar
        // is itself a JSON string value.
        val params = """{"Version":"1","DisplayText":"Jsgf Grammar Tool Generated","GrammarWeight":"{\"weight_struct\":[[]]}","Grammar":"#JSGF V1.0 utf-8 cn;\ngrammar main;\npublic <main> = \"<s>\"($joinedAnswers)\"</s>\";\n"}"""
        com.orhanobut.logger.Logger.d(params)
        AndroidAudioConverter.with(BaseApplication.context)
            .setFile(File(wavPath))
            .setFormat(AudioFormat.MP3)
            .setCallback(object : IConvertCallback {
                override fun onSuccess(mp3File: File?) {
                    if (mp3File != null) {
                        com.orhanobut.logger.Logger.i("转换成功：" + mp3File.absolutePath)
                        val filePart = RequestBody.create(MediaType.parse("multipart/form-data"), mp3File)
                        // Multipart form with the grammar JSON, mode "D" and the MP3 file under
                        // "voice".
                        val build = MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("text", params)
                                .addFormDataPart("mode", "D")
                            .addFormDataPart("voice", mp3File.name, filePart)
                            .build()
                        val req = Request.Builder()
                            .cacheControl(okhttp3.CacheControl.FORCE_NETWORK)
                            .url("http://edu.hivoice.cn:8085/eval/mp3")
                            .addHeader("User-Agent", "curl/7.35.0")//这里添加一些header信息
                            .header("appkey", "YOUR_APP_KEY")
                            .header("score-coefficient", "1.0")
                            .post(build)
                        // The shared client sends the request asynchronously, so onFailure and
                        // onResponse run on an OkHttp thread rather than on the caller's.
                        ApiClient.httpClient
                            .newCall(req.build()).enqueue(object : okhttp3.Callback {
                                override fun onFailure(call: okhttp3.Call, e: IOException) {
                                    e.printStackTrace()
                                    fallbackResult()
                                }

                                override fun onResponse(call: okhttp3.Call, response: Response) {
                                    // use closes both the response and its body; a missing body
                                    // yields an empty string.
                                    val result = response.use {
                                        it.body()?.use { it.string() } ?: ""
                                    }
                                    com.orhanobut.logger.Logger.i(result)
                                    // The put call is passed where the callback expects a
                                    // JsonHelper, so it must return one; yunzhishengCost is the
                                    // milliseconds since construction.
                                    callback?.invoke(parentName, answer, VoiceResult(result, answer, 0, null), this@GrammarSpeechEvaluator.params.put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
                                    release()
                                }

                            })

                    }
                }

                override fun onFailure(error: Exception?) {
                    error?.printStackTrace()
                    com.orhanobut.logger.Logger.i("转换失败")
                    fallbackResult()
                }

            })
            .convert()
    }

    /**
     * Clears the callback and cancels the pending file check; a conversion or HTTP call that has
     * already started keeps running, but its report is dropped.
     */
    override fun release() {
        callback = null
        disposable?.dispose()
    }

    override fun onError(errorMsg: String?) {

    }

    /**
     * Sends the same shape as a successful report, except that the raw result is an empty string,
     * and then releases.
     */
    private fun fallbackResult() {
        callback?.invoke(parentName, answer, VoiceResult("", answer, 0, null),params.put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
        release()
    }

}
