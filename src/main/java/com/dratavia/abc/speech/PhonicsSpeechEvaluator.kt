/*
 * Scores a recording of a phonics item by converting the WAV to MP3 and posting it with the text,
 * mode and score coefficient taken from the UnisoundPhonics config. The class serves as its own
 * conversion callback and HTTP callback, so control runs evaluate, then onSuccess(File), then
 * enqueue, then onResponse or onFailure. Conversion failures add errorCode 101 to params and
 * network failures add 102; both report an empty VoiceResult. None of these paths calls release,
 * so the callback stays set until a caller releases it.
 */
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
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient

class PhonicsSpeechEvaluator(parentName: String, answer: String, private val phonics: UnisoundPhonics?, private var callback: ((String, String, VoiceResult, JsonHelper, Boolean) -> Unit)?): SpeechAnswer(parentName, answer), IConvertCallback, EvaluationListener, okhttp3.Callback {
    /**
     * Kept so that release can cancel an upload that is still in flight.
     */
    private var call: okhttp3.Call? = null
    private val startTime = System.currentTimeMillis()

    override fun onStart() {

    }

    override fun onStop() {
    }

    /**
     * A network failure is tagged with errorCode 102 so consumers can tell it apart from a
     * conversion failure.
     */
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        e.printStackTrace()
        callback?.invoke(parentName, answer, VoiceResult("", answer, 0, null),params.put("errorCode", 102).put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        // A missing body is reported as an empty raw result.
        val string= response.body()?.string()?:""
            callback?.invoke(parentName, answer, VoiceResult(string, answer, 0, null),params.put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
    }

    override fun onSuccess(file: File) {
        // Each upload builds a new client instead of reusing a shared one.
        val client = OkHttpClient.Builder().build()
        val filePart = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("text", phonics?.text?.toJsonObj().toString())
            .addFormDataPart("mode", phonics?.mode ?: "")
            .addFormDataPart("voice", file.name, filePart)
            .build()
        val request = okhttp3.Request.Builder().url("http://edu.hivoice.cn:8085/eval/mp3")
            .header("appkey", "YOUR_APP_KEY")
            .header("score-coefficient", phonics?.score_coefficient.toString())
            .post(body)
            .build()

        call = client.newCall(request)
        call?.enqueue(this)
    }

    /**
     * A conversion failure is tagged with errorCode 101.
     */
    override fun onFailure(error: Exception?) {
        error?.printStackTrace()
        callback?.invoke(parentName, answer, VoiceResult("", answer, 0, null),params.put("errorCode", 101).put("yunzhishengCost", System.currentTimeMillis()-startTime), true)
    }

    override fun evaluate(wavPath: String, textASR: String, flag: Boolean) {
        //转换mp3后上传到云知声评测
        AndroidAudioConverter.with(BaseApplication.context)
            .setFile(File(wavPath))
            .setFormat(AudioFormat.MP3)
            .setCallback(this)
            .convert()
    }

    /**
     * Cancels any in-flight call and drops the callback, so later onResponse or onFailure runs
     * report nothing.
     */
    override fun release() {
        callback = null
        call?.cancel()
        call = null
    }

    override fun onError(errorMsg: String?) {
    }
}
