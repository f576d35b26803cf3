/*
 * Fetches home data through HomeApiClient and publishes it into three LiveData fields read by the
 * fragments. On pad devices only the extension card list is fetched. Otherwise the card URL and
 * then the theme tab bar are fetched, in that order. Each response is handled the same way. Code
 * 200 posts non-null data. Code 499 clears the login flag and resets BasicState.currentIndex to 0
 * if the user was logged in. Any other code throws a BasicException carrying the server's msg or a
 * fixed fallback text.
 */
package com.dratavia.module.home.expand

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.home.HomeApiClient
import com.dratavia.module.home.bean.CardUrl
import com.dratavia.module.home.bean.Expend
import com.dratavia.module.home.bean.PadExtensionCard

class ExpendViewModel : BaseViewModel() {
    val expendLiveData = MutableLiveData<Expend>()
    val cardUrlLiveData = MutableLiveData<CardUrl>()
    val cardsLiveData = MutableLiveData<List<PadExtensionCard>>()
    fun loadHomeData(view: View?) {
        // The request is skipped if either cardsLiveData or cardUrlLiveData already holds a value,
        // and also when view is null, because netLoading is only reached through the view.
        if (cardsLiveData.value == null && cardUrlLiveData.value == null) view?.netLoading {
            if (AppSession.isPad()) {
                val result = HomeApiClient.api.getPadExtension()
                when (result.code) {
                    // postValue hands the value to the main thread, so observers see it later
                    // rather than at once.
                    200 -> {
                        result.data?.cards?.let { it ->
                            cardsLiveData.postValue(it)
                        }
                    }

                    499 -> {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }

                    else -> {
                        throw BasicException(result.msg ?: "服务器异常")
                    }
                }
            } else {
                val cardUrlResult = HomeApiClient.api.getCardUrl()
                when (cardUrlResult.code) {
                    200 -> {
                        cardUrlResult.data?.let { it ->
                            cardUrlLiveData.postValue(it)
                        }
                    }

                    499 -> {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }

                    else -> {
                        // Throwing here skips the tab bar request below, so expendLiveData is not
                        // loaded in this call; a 499 does not throw, so the second request still
                        // runs.
                        throw BasicException(cardUrlResult.msg ?: "服务器异常")
                    }
                }
                val expendResult = HomeApiClient.api.getThemeLessonTabbar()
                when (expendResult.code) {
                    200 -> {
                        expendResult.data?.let { it ->
                            expendLiveData.postValue(it)
                        }
                    }

                    499 -> {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }

                    else -> {
                        throw BasicException(expendResult.msg ?: "服务器异常")
                    }
                }

            }
        }
    }

    /**
     * On pad devices this returns at once; otherwise only expendLiveData is refreshed.
     */
    override fun release() {
        if (AppSession.isPad()) return
        // Unlike loadHomeData, this skips netLoading and does not check for existing values, so it
        // fetches on every call.
        launch {
            val result = HomeApiClient.api.getThemeLessonTabbar()
            when (result.code) {
                200 -> {
                    result.data?.let { it ->
                        expendLiveData.postValue(it)
                    }
                }

                499 -> {
                    if (AppSession.isLogin()) {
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
