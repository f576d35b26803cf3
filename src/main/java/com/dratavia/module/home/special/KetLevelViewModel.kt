/*
 * Fetches the level list inside a non-cancelable loading wrapper on the given view and publishes
 * it through levelLiveData, which the level screen observes.
 */
package com.dratavia.module.home.special

import android.view.View

import androidx.lifecycle.MutableLiveData

import com.dratavia.core.AppSession
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.home.bean.KetLevel
import com.dratavia.module.home.HomeApiClient

class KetLevelViewModel : BaseViewModel() {
    /**
     * Holds the latest KetLevel and is posted to only when the server answers with code 200.
     */
    val levelLiveData = MutableLiveData<KetLevel>()

    fun loadLevel(view: View) {
        view.netLoading(cancelable = false) {
            val result = HomeApiClient.api.getKetLevelInfos()
            // On 499 nothing is posted, so observers get no data; a logged-in session is cleared
            // and currentIndex reset to 0. Any code other than 200 or 499 throws BasicException
            // with the server msg, or with the fallback text when msg is null.
            when (result.code) {
                499 -> {
                    // 499 时清除登录状态
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                200 -> levelLiveData.postValue(result.data)

                else -> {
                    throw BasicException(result.msg ?: "服务器异常")
                }
            }
        }
    }
}
