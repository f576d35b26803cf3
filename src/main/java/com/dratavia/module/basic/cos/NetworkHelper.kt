/*
 * Supplies network helpers: a label for the current connection, the common parameter map sent with
 * API requests, and a plain GET that returns a response body. The three do not call one another.
 * getNetworkType reads ConnectivityManager directly, while buildRequestParams takes its network
 * value from AppSession.
 */
package com.dratavia.module.basic.cos

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import com.dratavia.core.AppSession
import com.dratavia.core.NetSecret
import com.dratavia.module.basic.EventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object NetworkHelper {

    /**
     * Returns an empty string when there is no connectivity service or no usable active network,
     * "wifi" for Wi-Fi, and otherwise a generation label taken from the mobile subtype.
     */
    fun getNetworkType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return ""
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable) {
            return ""
        }
        if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
            return "wifi"
        }
        // Subtypes outside the three lists fall through to the name check. For example, a subtype
        // reported with the name WCDMA yields 3G, while an unmatched name is returned as it
        // stands.
        return when (activeNetworkInfo.subtype) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> "2G"

            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"

            TelephonyManager.NETWORK_TYPE_LTE -> "4G"
            else -> {
                // Some devices report 3G networks only by their subtype name
                val subtypeName = activeNetworkInfo.subtypeName
                if (subtypeName.equals("TD-SCDMA", ignoreCase = true) || subtypeName.equals("WCDMA", ignoreCase = true) || subtypeName.equals("CDMA2000", ignoreCase = true)) {
                    "3G"
                } else {
                    subtypeName
                }
            }
        }
    }

    fun buildRequestParams(): HashMap<String, Any> {
        val params = HashMap<String, Any>()
        // Seconds since the epoch. The same value goes into ts, starttime and the signed input
        // string.
        val currentTimeMillis = System.currentTimeMillis() / 1000L
        // Request signature is computed natively from device id, account id and timestamp
        val sign = NetSecret.stringFromJNI("" + AppSession.getDeviceId() + AppSession.getDrataviaId() + currentTimeMillis)
        params.clear()
        params["ts"] = currentTimeMillis
        params["appVersion"] = "3.4.4"
        params["starttime"] = currentTimeMillis
        params["sign"] = sign
        params["putaoid"] = AppSession.getDrataviaId()
        params["uuid"] = AppSession.getDeviceId()
        params["device"] = Build.MODEL
        params["NDevice"] = "${Build.BRAND}-${Build.MODEL}"
        params["source"] = AppSession.getChannel()
        params["networkType"] = AppSession.getNetworkType()
        params["from"] = AppSession.getDeviceType()
        params["apiVersion"] = 2
        // When there is no active token, the token key is left out entirely rather than sent
        // empty.
        if (AppSession.getActiveToken().isNotEmpty()) {
            params["token"] = AppSession.getActiveToken()
        }
        params["systemMemory"] = AppSession.getUserType()
        params["systemVersion"] = Build.VERSION.SDK_INT
        return params
    }

    /**
     * Performs the blocking OkHttp call on the IO dispatcher, so callers can suspend from the main
     * thread. The status code is not checked, a missing body gives an empty string, use closes the
     * response, and network errors propagate as exceptions.
     */
    suspend fun fetchBody(url: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        EventTracker.okHttpClient.newCall(request).execute().use { response ->
            response.body()?.string() ?: ""
        }
    }
}
