/*
 * Loads two payloads from HomeApiClient.api and publishes them as LiveData: getHome fills homeData
 * and getActivityIcon fills lessonData. Every call site handles the response code the same way. A
 * 200 posts the data. A 499 ends a logged-in session and posts 0 to BasicState.currentIndex. Any
 * other code throws BasicException with the server msg or a fixed fallback text. onClick and
 * release run both requests in sequence, home first, so a home failure stops the lesson request.
 */
package com.dratavia.module.home.home

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.home.HomeApiClient
import com.dratavia.module.home.bean.BaseLesson
import com.dratavia.module.home.bean.HomeEntity
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class HomeViewModel : BaseViewModel() {

    /**
     * Set through postValue, so observers get the value later on the main thread. Nothing is
     * posted for 499 or failing responses, and the previous value stays.
     */
    val homeData = MutableLiveData<HomeEntity>()
    val lessonData = MutableLiveData<BaseLesson>()

    fun fetchLessonData() {
        // A BasicException thrown below ends this block. launch is given toast as its first
        // argument.
        launch(::toast) {
            val result = HomeApiClient.api.getActivityIcon()
            when (result.code) {
                200 ->
                    lessonData.postValue(result.data)
                499 -> {
                    // The isLogin guard means a later 499 in the same session, such as a lesson
                    // call after a home call, does not call setLogin(false) or post 0 again.
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> throw BasicException(result.msg ?: "服务器异常")
            }
        }
    }

    fun fetchHomeData() {
        launch(::toast) {
            val result = HomeApiClient.api.getHome()
            when (result.code) {
                200 ->
                    homeData.postValue(result.data)
                499 -> {
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> throw BasicException(result.msg ?: "服务器异常")
            }
        }
    }

    /**
     * When view is null, netLoading is not called and no request is sent.
     */
    fun onClick(view: View?) {
        view?.netLoading {
            // Home data first, then the lesson, one after the other
            val homeResult = HomeApiClient.api.getHome()
            // If this when-block throws on an unexpected home code, the lesson request below never
            // starts.
            when (homeResult.code) {
                200 ->
                    homeData.postValue(homeResult.data)
                499 -> {
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> throw BasicException(homeResult.msg ?: "服务器异常")
            }
            val lessonResult = HomeApiClient.api.getActivityIcon()
            when (lessonResult.code) {
                200 ->
                    lessonData.postValue(lessonResult.data)
                499 -> {
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> throw BasicException(lessonResult.msg ?: "服务器异常")
            }
        }
    }

    override fun release() {
        // Refreshes only after homeData already holds a value. Before the first posted home
        // payload, this returns without sending any request.
        if (homeData.value == null) return
        launch {
            // Each coroutineScope suspends until its async child finishes. The awaited Boolean is
            // true on 200 and false on 499, and it is never read. The home and lesson requests
            // therefore run strictly one after the other.
            coroutineScope {
                async {
                    val result = HomeApiClient.api.getHome()
                    when (result.code) {
                        200 -> {
                            homeData.postValue(result.data)
                            true
                        }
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
            }.await()
            // Reached only if the home block returned normally. A thrown BasicException above
            // propagates out of the launch block and skips this lesson refresh.
            coroutineScope {
                async {
                    val result = HomeApiClient.api.getActivityIcon()
                    when (result.code) {
                        200 -> {
                            lessonData.postValue(result.data)
                            true
                        }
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
            }.await()
        }
    }
}
