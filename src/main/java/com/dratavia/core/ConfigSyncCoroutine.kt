/*
 * Sends a device activation of type 0 with the device id, IMEI and Android id, then turns the
 * response code into a result. A 200 gives true. A 499 gives false and, if the user was logged in,
 * logs them out and posts index 0 to BasicState.currentIndex. Any other code throws BasicException
 * with the server message, or a fixed fallback when msg is null.
 */
package com.dratavia.core

import android.content.Context
import com.dratavia.abc.utils.DeviceIdUtils
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.BasicState

object ConfigSyncCoroutine {

    suspend fun run(context: Context): Boolean {
        val result = AppSettings.api.activateAd2(
                AppSession.getDeviceId(),
                type = 0,
                imei = DeviceIdUtils.getImei(context),
                androidid = DeviceIdUtils.getAndroidId(context)
            )
        return when (result.code) {
            200 -> {
                result.data
                true
            }
            // 499：重置授权状态并通知
            499 -> {
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
                false
            }
            else -> throw BasicException(result.msg ?: "服务器异常")
        }
    }

}
