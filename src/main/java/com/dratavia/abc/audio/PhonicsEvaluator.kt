/*
 * Sends a recorded audio file for remote pronunciation scoring. The constructor builds a multipart
 * POST holding the phonics text as JSON, the mode and the file, with the score coefficient in a
 * header. It hands the reply to result through PhonicsEvaluatorCallback. When file is null,
 * nothing is sent and result is never called.
 */
package com.dratavia.abc.audio

import com.dratavia.abc.bean.UnisoundPhonics
import com.dratavia.abc.extensions.toJsonObj
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

class PhonicsEvaluator(text: UnisoundPhonics?, file: File?, result: (String) -> Unit) {

    init {
        if (file != null) {
            val req = OkHttpClient.Builder().build()
            val audioPart = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            // When text or its fields are null, the form parts and the header get the literal
            // string "null".
            val textObj = text?.text?.toJsonObj()
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("text", textObj.toString())
                .addFormDataPart("mode", text?.mode.toString())
                .addFormDataPart("voice", file.name, audioPart).build()
            val request = Request.Builder()
                .url("http://edu.hivoice.cn:8085/eval/mp3")
                .header("appkey", "YOUR_APP_KEY")
                .header("score-coefficient", text?.score_coefficient.toString())
                .post(body).build()
            val callback = PhonicsEvaluatorCallback(file, text, result)
            req.newCall(request).enqueue(callback)
        }
    }
}
