/*
 * Builds one shared Retrofit client for a dev or production host and uses it to refresh the user,
 * log in by password and send analytics events. Every request passes through the single
 * interceptor instance attached to the OkHttp client. refreshUser and login treat code 499 as a
 * lost session, 200 as success and any other code as a BasicException. trace and monitor swallow
 * every error so callers never fail. retry runs a suspend block in GlobalScope every five seconds
 * until it returns true.
 */
package com.dratavia.module.basic

import com.google.gson.JsonObject
import com.dratavia.core.AppSession
import com.dratavia.module.basic.cos.RequestInterceptor
import com.dratavia.module.basic.extension.BasicException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object EventTracker {

    val baseUrl = if (BuildConfig.NET_DEV) "https://dev.app-host.example" else "https://www.app-host.example"

    private val userProtocolUrl = "${baseUrl}/onlinepages/course_assist/u/userProtocol_c.html"
    private val privacyUrl = "$baseUrl/onlinepages/course_assist/u/privacy_c.html"
    val kidsPrivacyUrl = "$baseUrl/onlinepages/course_assist/u/kids_privacy_c.html"

    /**
     * The getter runs on each read, so every access appends the current millisecond time and
     * yields a different URL.
     */
    val userProtocolUrlWithTime get() = "$userProtocolUrl?time=${System.currentTimeMillis()}"
    val privacyUrlWithTime get() = "$privacyUrl?time=${System.currentTimeMillis()}"

    val requestInterceptor = RequestInterceptor.InstanceHolder.instance
    val okHttpClient = OkHttpClient.Builder().addInterceptor(requestInterceptor).build()
    val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    val basicApiService = retrofit.create(BasicApiService::class.java)

    object ApiConfig {
        fun getService(): BasicApiService = basicApiService
    }

    suspend fun refreshUser() {
        coroutineScope {
            // Both requests run concurrently; if either throws, coroutineScope cancels the other
            // and rethrows.
            val userDeferred = async { basicApiService.getUser() }
            val encourageDeferred = async { basicApiService.getEncourageInfo() }
            val user = userDeferred.await()
            val encourage = encourageDeferred.await()

            when (encourage.code) {
                // Logout and the index reset happen only while logged in; postValue lets this run
                // off the main thread.
                499 -> {
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                    false
                }
                200 -> {
                    // The encourage data is attached to the user before it is stored, so the
                    // session copy carries both results.
                    user.encourageInfo = encourage.data
                    AppSession.setUser(user)
                    true
                }
                else -> throw BasicException(encourage.msg ?: "服务器异常")
            }
        }
    }

    suspend fun login(account: String, password: String) {
        val result = basicApiService.loginByPassword(account, password, "86")
        when (result.code) {
            499 -> if (AppSession.isLogin()) {
                AppSession.setLogin(false)
                BasicState.currentIndex.postValue(0)
            }
            // A 200 with null data stores nothing and raises no error.
            200 -> result.data?.let { d ->
                AppSession.setDrataviaId(d.putaoid)
                AppSession.setToken(d.token)
            }
            else -> throw BasicException(result.msg ?: "服务器异常")
        }
    }

    /**
     * Builds the body from the arguments plus the device type and id taken from AppSession; any
     * failure is only printed.
     */
    suspend fun trace(action: String, adId: String, url: String) {
        try {
            val json = JsonObject()
            json.addProperty("ad_id", adId)
            json.addProperty("action", action)
            json.addProperty("device_type", AppSession.getDeviceType())
            json.addProperty("trace_id", AppSession.getDeviceId())
            json.addProperty("url", url)

            basicApiService.pbTrace(json)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    suspend fun monitor(
            event: String,
            params: Array<out Pair<String, Any?>>,
            pageUrl: String = "",
            pageName: String = ""
    ) {
        try {
            val json = JsonObject()
            // Only Number, String and Boolean values are sent, so null and other types are
            // dropped; for a repeated key the last value wins.
            params.forEach {
                val value = it.second
                when (value) {
                    is Number -> json.addProperty(it.first, value)
                    is String -> json.addProperty(it.first, value)
                    is Boolean -> json.addProperty(it.first, value)
                }
            }
            // pageName is sent as productID and pageUrl as cid, both empty unless given.
            basicApiService.pbMonitor(
                    type = event,
                    productID = pageName,
                    cid = pageUrl,
                    body = json
            )
        } catch (t: Throwable) {
            // monitoring failures are ignored
        }
    }

    /**
     * Passes the vararg array straight through, leaving the page fields at their empty defaults.
     */
    suspend fun track(event: String, vararg params: Pair<String, Any?>) = monitor(event, params)

    fun retry(i: Int = -1, function: suspend () -> Boolean) {
        GlobalScope.launch {
            // -1 means up to Int.MAX_VALUE attempts; 0 or another negative value runs none. With i
            // = 3 there are at most three attempts, and a thrown exception counts as a failed one.
            for (retry in 0 until if (i == -1) Int.MAX_VALUE else i) {
                try {
                    if (function()) {
                        break
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                delay(5000)
            }
        }
    }
}
