/*
 * Fetches the themed lesson subject cards from HomeApiClient and publishes them through the
 * subjectCards LiveData. loadSubjects runs the request through launch and reports its outcome in
 * loadingState, while reload runs the same request through netLoading on a given view and never
 * touches loadingState. Both branch on the response code the same way. A 200 posts the data, and a
 * 499 while logged in clears the login flag and posts 0 to BasicState.currentIndex. Any other code
 * throws BasicException with the server message or a fixed fallback.
 */
package com.dratavia.module.home.lesson.subject

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.home.HomeApiClient
import com.dratavia.module.home.bean.LessonSubjectCard

class HomeSubjectViewModel : BaseViewModel() {

    /**
     * Written with postValue from the request block, so it may be set off the main thread, and
     * observers only see the latest value.
     */
    val subjectCards = MutableLiveData<List<LessonSubjectCard>>()

    /**
     * 0 初始状态
     * 1 请求异常
     */
    val loadingState = MutableLiveData<Int>()

    fun loadSubjects() {
        launch({ msg ->
            toast(msg)
            loadingState.postValue(1)
        }) {
            val result = HomeApiClient.api.getThemeLessons()
            when (result.code) {
                200 -> {
                    // A 200 with null data posts nothing, so loadingState keeps its previous value
                    // instead of returning to 0.
                    result.data?.let {
                        subjectCards.postValue(it)
                        loadingState.postValue(0)
                    }
                }

                499 -> {
                    if (AppSession.isLogin()) {
                        //token过期
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> {
                    throw BasicException(result.msg ?: "服务器异常")
                }
            }
        }
    }

    /**
     * Does nothing when loadingView is null, so no request is made.
     */
    fun reload(loadingView: View?) {
        loadingView?.let {
            it.netLoading({ toast(it.chinese()) }) {
                val result = HomeApiClient.api.getThemeLessons()
                when (result.code) {
                    200 -> {
                        // Unlike loadSubjects, a null payload here replaces the list with an empty
                        // one.
                        subjectCards.postValue(result.data ?: emptyList())
                    }

                    499 -> {
                        if (AppSession.isLogin()) {
                            //token过期
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }
                    else -> {
                        throw BasicException(result.msg ?: "服务器异常")
                    }
                }
            }
        }
    }

}
