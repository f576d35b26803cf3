/*
 * Holds the course level shared with LessonFragment and loads the level configs into
 * BasicState.majorResources a single time. fetchResources does nothing if resources are already
 * loaded or no view is given. Otherwise it runs the request under netLoading, whose error callback
 * shows thrown exceptions as toasts.
 */
package com.dratavia.module.home.lesson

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

class LessonViewModel : BaseViewModel() {
    val levelLiveData = MutableLiveData<Int>()

    fun fetchResources(view: View?) {
        if (BasicState.majorResources.value == null && view != null) {
            view.netLoading({ toast(it.chinese()) }, loadingRes = -1) {
                val res = HomeApiClient.getApi().getLevelConfigs()
                when (res.code) {
                    200 -> {
                        // Posting here triggers the fragment's majorResources observer, which
                        // preloads the images and re-posts the level.
                        BasicState.majorResources.postValue(res.data)
                    }

                    // 499: log out and go back to the first page
                    499 -> {
                        // The login check means a repeated 499 logs out and resets the index only
                        // once.
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }

                    else -> throw BasicException(res.msg ?: "服务器异常")
                }
            }
        }
    }
}
