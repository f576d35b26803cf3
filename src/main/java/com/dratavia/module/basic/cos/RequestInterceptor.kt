/*
 * Rewrites each outgoing OkHttp request before it is sent, through one shared instance. Configured
 * headers are added and listed ones removed, common parameters from NetworkHelper are appended to
 * the query, and POST form or multipart bodies gain the configured fields. It then logs the final
 * URL and method, proceeds down the chain, and records success or failure under the NET tag.
 */
package com.dratavia.module.basic.cos

import com.orhanobut.logger.Logger
import com.blankj.utilcode.util.DeviceUtils
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.writeInfoToLog
import com.dratavia.abc.utils.StorageUtils
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

class RequestInterceptor private constructor() : Interceptor {
    private val formFields = HashMap<String, String>()
    private val headers = HashMap<String, String>()
    private val removedHeaders = ArrayList<String>()
    private val arrayString: String? = DeviceUtils.getABIs()?.contentToString()

    object InstanceHolder {
        val instance = RequestInterceptor()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val builder = oldRequest.newBuilder()
        //通用heards，可移除，可增加
        val headerBuilder = oldRequest.headers().newBuilder()
        if (headers.isNotEmpty()) {
            for ((key, value) in headers) {
                headerBuilder.add(key, value)
            }
        }
        // Removal runs after the additions, so a name that is both added and listed for removal
        // ends up absent, including any copy the request already carried.
        if (removedHeaders.size > 0) {
            for (header in removedHeaders) {
                headerBuilder.removeAll(header)
            }
        }
        builder.headers(headerBuilder.build())

        // Only a stored user type of "0" is replaced, by the total memory value truncated with
        // toInt and turned into a string.
        if (AppSession.getUserType() == ("0"))
            AppSession.setUserType(StorageUtils.getTotalMemory().toInt().toString())

        var request = oldRequest
        //通用参数
        val reqParams = NetworkHelper.buildRequestParams()
        if (reqParams.isNotEmpty()) {
            val addParams = addQueryParams(oldRequest.url(), builder, reqParams)
            addParams?.let { request = it }
        }

        //通用Body参数
        if (formFields.isNotEmpty()) {
            // Only POST requests with a FormBody or MultipartBody are rebuilt; other methods and
            // body types pass through unchanged.
            if ("POST" == request.method()) {
                val requestBody = request.body()
                if (requestBody is FormBody) {
                    val formBuilder = FormBody.Builder()
                    if (formFields.isNotEmpty()) {
                        for ((key, value) in formFields) {
                            formBuilder.add(key, value)
                        }
                    }

                    //向body中加入token
                    if (!AppSession.getActiveToken().isNullOrEmpty())
                        formBuilder.add("token", AppSession.getActiveToken() ?: "")

                    // Original fields go after the common fields and token, so a name present in
                    // both is sent twice rather than replaced.
                    val bodySize = requestBody.size()
                    for (i in 0 until bodySize) {
                        formBuilder.add(requestBody.name(i), requestBody.value(i))
                    }
                    builder.post(formBuilder.build())
                    request = builder.build()
                } else if (requestBody is MultipartBody) {
                    // Unlike the form branch, no token is added to multipart bodies.
                    val multipartBuilder = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                    for ((key, value) in formFields) {
                        multipartBuilder.addFormDataPart(key, value)
                    }

                    val parts = requestBody.parts()
                    for (part in parts) {
                        multipartBuilder.addPart(part)
                    }
                    builder.post(multipartBuilder.build())
                    request = builder.build()
                }
            }
        }

        Logger.i("请求地址：" + request.url() + " 请求类型：" + request.method())

        // The failure is logged and rethrown so the caller still sees the original exception.
        val response = try {
            chain.proceed(request)
        } catch (t: Throwable) {
            "请求失败，请求地址：${request.url()}，错误原因：${t.message} | ${t.localizedMessage}".writeInfoToLog("NET")
            throw t
        }
        "请求成功，请求地址：${request.url()}".writeInfoToLog("NET")

        return response
    }


    /**
     * Adds each map entry whose key the URL lacks, using the value's toString, so existing query
     * values win: for ?uid=1 and a map of uid=2 and v=3 the result is ?uid=1&v=3. An empty map
     * returns null and leaves the caller's request as it was.
     */
    private fun addQueryParams(url: HttpUrl, builder: Request.Builder, map: Map<String, Any>): Request? {
        val urlBuilder = url.newBuilder()
        if (map.isNotEmpty()) {
            for ((key, value) in map) {
                if (url.queryParameter(key) == null) {
                    urlBuilder.addQueryParameter(key, value.toString())
                }
            }
        } else {
            return null
        }
        builder.url(urlBuilder.build())
        return builder.build()
    }
}
