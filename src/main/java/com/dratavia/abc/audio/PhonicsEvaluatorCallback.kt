/*
 * Passes the evaluation reply to result on OkHttp's callback thread. On success it passes the raw
 * body, or an empty string when there is no body. On a network failure it also passes an empty
 * string.
 */
package com.dratavia.abc.audio

import com.orhanobut.logger.Logger
import com.dratavia.abc.bean.UnisoundPhonics
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

class PhonicsEvaluatorCallback(
    private val file: File,
    private val phonics : UnisoundPhonics?,
    private val result: (String) -> Unit
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        result.invoke("")
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is forwarded whatever the HTTP status, so an error page reaches result as if it
        // were a reply.
        val responseString = response.body()?.string() ?: ""
        Logger.i(responseString)
        result.invoke(responseString)
    }
}
