/*
 * Reports an activation of type 1 for a new user or type 2 otherwise. The response is handled
 * exactly as in ConfigSyncCoroutine: 200 gives true, 499 gives false and logs the user out, and
 * any other code throws BasicException.
 */
package com.dratavia.core

import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.BasicState

object ToggleSyncCoroutine {

    suspend fun run(isRegistered : Boolean): Boolean {
        val result = AppSettings.api.activateAd2(type = if (isRegistered)1 else 2)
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
