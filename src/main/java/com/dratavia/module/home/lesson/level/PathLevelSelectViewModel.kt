/*
 * Loads the level list from HomeApiClient inside netLoading on the given view and publishes it to
 * levels with postValue, so observers get it on the main thread. If loadingView is null, the safe
 * call skips the request entirely. Any code other than 200 or 499 throws BasicException carrying
 * the server message or a fixed fallback text, which the error lambda passed to netLoading turns
 * into a toast.
 */
package com.dratavia.module.home.lesson.level

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.home.HomeApiClient
import com.dratavia.module.home.bean.LevelSelect

class PathLevelSelectViewModel : BaseViewModel() {
    val levels = MutableLiveData<List<LevelSelect>>()

    fun loadLevels(loadingView: View?) {
        loadingView?.netLoading({ it.chinese().toast() }) {
            val result = HomeApiClient.api.getLevelInfos()
            when (result.code) {
                200 -> {
                    val levels = result.data
                    this@PathLevelSelectViewModel.levels.postValue(levels)
                }
                // 登录失效
                499 -> {
                    // This check means a second 499 reply arriving after logout does not reset the
                    // session or post the index again.
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> throw BasicException(result.msg ?: "服务器异常")
            }
        }
    }
}
