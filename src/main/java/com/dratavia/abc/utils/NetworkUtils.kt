/*
 * Provides network helpers that read the active connection from ConnectivityManager, build the
 * common request parameter map, and issue HTTP GETs through the shared ApiClient.httpClient,
 * either as an Rx Observable or as a suspend reachability check. Blocking work is moved off the
 * caller's thread: fetchUrlAsync subscribes on Schedulers.io(), while checkUrlReachable and
 * measurePingDelay run in Dispatchers.IO. measurePingDelay starts a system ping process and parses
 * its output instead of using HTTP. The object keeps no mutable state of its own and reads session
 * values from AppSession on every call.
 */
package com.dratavia.abc.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import com.dratavia.core.AppSession
import com.dratavia.core.NetSecret
import com.dratavia.abc.api.ApiClient
import com.dratavia.module.basic.extension.BasicException
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.InterruptedIOException

/**
 * 跟网络相关的工具类，如果网络不稳定的问题，可通过该工具类检测网络状态，网络速度等信息
 */
object NetworkUtils {

    private const val PRIMARY_CODE = 1
    private const val SECONDARY_CODE = 2
    private const val TERTIARY_CODE = 3
    private const val QUATERNARY_CODE = 4
    private const val QUINARY_CODE = 5

    /**
     * 获取app网络状态
     */
    fun getNetworkAvailability(context: Context): Array<Boolean> {
        // The single-element array holds false both when there is no active network and when the
        // active one reports itself unavailable.
        val connectManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectManager.activeNetworkInfo
        return arrayOf(activeNetwork?.isAvailable ?: false)
    }

    /**
     * 网络请求公共参数
     */
    fun buildCommonParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        // Seconds since the epoch; the same value feeds ts, starttime and the sign input, so all
        // three agree within one request.
        val time = System.currentTimeMillis() / 1000
        // The sign input is the device id, dratavia id and timestamp joined in that order.
        val sign = NetSecret.stringFromJNI(AppSession.getDeviceId() + AppSession.getDrataviaId() + time)
        params.clear()
        params["ts"] = time
        params["appVersion"] = "3.4.4"
        params["starttime"] = time
        params["sign"] = sign
        params["putaoid"] = AppSession.getDrataviaId()
        params["uuid"] = AppSession.getDeviceId()
        params["device"] = Build.MODEL
        params["NDevice"] = "${Build.BRAND}-${Build.MODEL}"
        params["source"] = AppSession.getChannel()
        params["networkType"] = AppSession.getNetworkType()
        params["from"] = AppSession.getDeviceType()
        // When the active token is empty the token key is left out entirely rather than sent as an
        // empty string.
        if (AppSession.getActiveToken().isNotEmpty()) {
            params["token"] = AppSession.getActiveToken()
        }
        params["systemMemory"] = AppSession.getUserType()
        params["systemVersion"] = Build.VERSION.SDK_INT
        return params
    }

    /**
     * Rx处理url请求到获取返回的字符串封装
     */
    fun fetchUrlAsync(url: String): Observable<String?> {
        return Observable.fromCallable {
            val req = Request.Builder().url(url).build()
            // execute() blocks, and use closes the Response after the when finishes. Status 200
            // and 466 both yield the body text, while a missing body yields null rather than an
            // error.
            val body: String? = ApiClient.httpClient.newCall(req).execute().use {
                when (it.code()) {
                    200, 466 -> it.body()?.use {
                        try {
                            it.string()
                        } catch (e: InterruptedIOException) {
                            // A read that is interrupted mid-body becomes a Throwable, which
                            // fromCallable delivers to the subscriber's onError.
                            throw Throwable("网络意外中断")
                        }
                    }
                    else -> throw Throwable("网络错误(${it.code()})")
                }
            }
            body
        }.subscribeOn(Schedulers.io())
    }

    /**
     * url检查是否可用
     * 返回true说明http请求链接能通
     */
    suspend fun checkUrlReachable(url: String) = withContext(Dispatchers.IO) {
        // Any failure is printed and mapped to false, whether it is the BasicException thrown for
        // other status codes or a connection error, so callers see true only for 200, 466 or 499.
        runCatching {
            val req = Request.Builder().url(url).build()
            ApiClient.httpClient.newCall(req).execute().use {
                when (it.code()) {
                    200, 466, 499 -> true
                    else -> {
                        throw BasicException("simple net error code : ${it.code()} url:${url}")
                    }
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.getOrDefault(false)
    }

    /**
     * 获取当前手机的网络类型
     */
    fun getNetworkType(context: Context): String {
        var netType = ""
        // An empty string means no usable connection, both when the service is missing and when no
        // available active network exists.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return ""
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo == null || !networkInfo.isAvailable) {
            return ""
        }
        val nType = networkInfo.type
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "wifi"
        } else {
            val nSubType = networkInfo.subtype
            // Mobile subtypes are matched against TelephonyManager constants; for example
            // NETWORK_TYPE_HSPA gives "3G" and NETWORK_TYPE_EDGE gives "2G".
            netType = when (nSubType) {
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                else -> {
                    // Unlisted subtypes fall back to their name: TD-SCDMA, WCDMA or CDMA2000 in
                    // any letter case become "3G", and any other name is returned as it is.
                    val subtypeName = networkInfo.subtypeName
                    when {
                        subtypeName.equals("TD-SCDMA", ignoreCase = true) || subtypeName.equals("WCDMA", ignoreCase = true) || subtypeName.equals("CDMA2000", ignoreCase = true) -> "3G"
                        else -> subtypeName
                    }
                }
            }
        }
        return netType
    }

    /**
     * 测试网络延迟
     */
    suspend fun measurePingDelay(url: String): Float = withContext(Dispatchers.IO) { // I/O线程池
        // Sends one echo with a 1024-byte payload. The url is placed directly into the command
        // string, so it should be a host name or address without a scheme.
        val processPing = Runtime.getRuntime().exec("ping -c 1 -s 1024 $url")
        // Stays 0 when no matching reply line is read, for example when the host does not answer.
        var time = 0.0F
        try {
        processPing.inputStream.bufferedReader().useLines {
            it.forEach {
                if (it.contains("1032")) {
                    var temp = it.split(" ")
                    if (temp.size > 6) {
                        // 时间
                        time = temp[6].split("=")[1].toFloat()
                    }
                }
            }
        }
        } finally {
            // The process is destroyed even when reading or parsing throws, such as a
            // NumberFormatException from toFloat, which still reaches the caller.
            processPing.errorStream.close()
            processPing.destroy()
        }
        time
    }

}
