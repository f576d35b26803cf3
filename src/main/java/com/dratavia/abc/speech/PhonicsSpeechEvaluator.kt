package com.dratavia.abc.speech

import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import com.dratavia.abc.bean.UnisoundPhonics
import com.dratavia.abc.bean.VoiceResult
import com.dratavia.abc.extensions.toJsonObj
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.module.basic.application.BaseApplication
import java.io.File
import java.io.IOException
import okhttp3.ab
import okhttp3.ac
import okhttp3.v
import okhttp3.w
import okhttp3.x

class PhonicsSpeechEvaluator(parentName: String, answer: String, private val phonics: UnisoundPhonics?, private var callback: ((String, String, VoiceResult, JsonHelper, Boolean) -> Unit)?): SpeechAnswer(parentName, answer), IConvertCallback, EvaluationListener, okhttp3.f {
    private var call: okhttp3.e? = null
    private val startTime = System.currentTimeMillis()

    override fun onStart() {

    }

    override fun onStop() {
    }

    override fun a(call: okhttp3.e, e: IOException) {
        e.printStackTrace()
        callback?.invoke(getParentName(), getAnswer(), VoiceResult("", getAnswer(), 0, null),getParams().put("errorCode", 102).put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
    }

    override fun a(call: okhttp3.e, response: ac) {
        val string= response.g()?.g()?:""
            callback?.invoke(getParentName(), getAnswer(), VoiceResult(string, getAnswer(), 0, null),getParams().put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
    }

    override fun onSuccess(file: File) {
        val client = x.a().a()
        val filePart = ab.create(v.b("multipart/form-data"), file)
        val body = w.a().a(w.e)
            .a("text", phonics?.text?.toJsonObj().toString())
            .a("mode", phonics?.mode ?: "")
            .a("voice", file.name, filePart)
            .a()
        val request = okhttp3.aa.a().a("http://edu.hivoice.cn:8085/eval/mp3")
            .a("appkey", "YOUR_APP_KEY")
            .a("score-coefficient", phonics?.score_coefficient.toString())
            .a(body)
            .b()

        call = client.a(request)
        call?.a(this)
    }

    override fun onFailure(error: Exception?) {
        error?.printStackTrace()
        callback?.invoke(getParentName(), getAnswer(), VoiceResult("", getAnswer(), 0, null),getParams().put("errorCode", 101).put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
    }

    override fun evaluate(wavPath: String, textASR: String, flag: Boolean) {
        //转换mp3后上传到云知声评测
        AndroidAudioConverter.with(BaseApplication.getAppContext())
            .setFile(File(wavPath))
            .setFormat(AudioFormat.MP3)
            .setCallback(this)
            .convert()
    }

    override fun release() {
        callback = null
        call?.c()
        call = null
    }

    override fun onError(errorMsg: String?) {
    }
}
