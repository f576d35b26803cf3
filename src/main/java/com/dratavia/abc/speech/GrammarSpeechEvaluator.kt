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
import okhttp3.aa
import okhttp3.ab
import okhttp3.ac
import okhttp3.v
import okhttp3.w

class GrammarSpeechEvaluator(answers: List<String>, parentName: String, callback: ((String, String, VoiceResult, JsonHelper, Boolean) -> Unit)?) : SpeechAnswer(parentName),
    EvaluationListener {
    private var joinedAnswers = ""
    var callback: ((String, String, VoiceResult, JsonHelper, Boolean) -> Unit)? = null
        private set
    private val startTime = System.currentTimeMillis()
    private var disposable: io.reactivex.b.c? = null
    init {
        this.callback = callback
        answers.forEachIndexed { index, s ->
            joinedAnswers += s + (if (index == answers.size - 1) "" else "|")
        }
    }
    override fun onStart() {
        fallbackResult()
    }

    override fun onStop() {
    }

    override fun evaluate(wavPath: String, textASR: String, flag: Boolean) {
        // Check for the recording after a short delay
        disposable = io.reactivex.j.b(300, TimeUnit.MILLISECONDS)
            .b(io.reactivex.g.a.b()).a(io.reactivex.d.d<Long> {
                com.b.a.f.a("文件不存在:" + File(wavPath).exists())
                if (File(wavPath).exists()) {
                    convertAndUpload(wavPath)
                } else {
                    com.b.a.f.b("文件不存在:" + wavPath)
                    fallbackResult()
                }
            })
    }

    private fun convertAndUpload(wavPath: String) {
        val params = """{"Version":"1","DisplayText":"Jsgf Grammar Tool Generated","GrammarWeight":"{\"weight_struct\":[[]]}","Grammar":"#JSGF V1.0 utf-8 cn;\ngrammar main;\npublic <main> = \"<s>\"($joinedAnswers)\"</s>\";\n"}"""
        com.b.a.f.a(params)
        AndroidAudioConverter.with(BaseApplication.getAppContext())
            .setFile(File(wavPath))
            .setFormat(AudioFormat.MP3)
            .setCallback(object : IConvertCallback {
                override fun onSuccess(mp3File: File?) {
                    if (mp3File != null) {
                        com.b.a.f.c("转换成功：" + mp3File.absolutePath)
                        val filePart = ab.create(v.b("multipart/form-data"), mp3File)
                        val build = w.a().a(w.e)
                            .a("text", params)
                                .a("mode", "D")
                            .a("voice", mp3File.name, filePart)
                            .a()
                        val req = aa.a()
                            .a(okhttp3.d.a)
                            .a("http://edu.hivoice.cn:8085/eval/mp3")
                            .b("User-Agent", "curl/7.35.0")//这里添加一些header信息
                            .a("appkey", "YOUR_APP_KEY")
                            .a("score-coefficient", "1.0")
                            .a(build)
                        ApiClient.okHttpClient()
                            .a(req.b()).a(object : okhttp3.f {
                                override fun a(call: okhttp3.e, e: IOException) {
                                    e.printStackTrace()
                                    fallbackResult()
                                }

                                override fun a(call: okhttp3.e, response: ac) {
                                    val result = response.use {
                                        it.g()?.use { it.g() } ?: ""
                                    }
                                    com.b.a.f.c(result)
                                    callback?.invoke(getParentName(), getAnswer(), VoiceResult(result, getAnswer(), 0, null), getParams().put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
                                    release()
                                }

                            })

                    }
                }

                override fun onFailure(error: Exception?) {
                    error?.printStackTrace()
                    com.b.a.f.c("转换失败")
                    fallbackResult()
                }

            })
            .convert()
    }

    override fun release() {
        callback = null
        disposable?.a()
    }

    override fun onError(errorMsg: String?) {

    }

    private fun fallbackResult() {
        callback?.invoke(getParentName(), getAnswer(), VoiceResult("", getAnswer(), 0, null),getParams().put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
        release()
    }

}
