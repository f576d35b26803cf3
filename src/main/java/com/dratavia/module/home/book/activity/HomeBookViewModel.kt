/*
 * Fetches the popups for the given name from the dialog API and hands each one, paired with its
 * popup key and the dialog host built for it, to observers of popUpLiveData. A 499 code logs out a
 * signed-in session and resets BasicState.currentIndex to 0, and any other non-200 code throws.
 */
package com.dratavia.module.home.book.activity

import androidx.lifecycle.MutableLiveData
import com.dratavia.module.basic.EventTracker
import com.dratavia.core.AppSession
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.dialog.DialogManager
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.showPopUp

class HomeBookViewModel : BaseViewModel() {



    //弹框数据,与ViewModel绑定
    val popUpLiveData = MutableLiveData<Pair<String, DialogManager.Companion.DialogHost?>>()

    fun loadPopUps(name: String) {
        launch {
            val result = EventTracker.basicApiService.appDialog(
                name,
                0,
                AppSession.getExistFlag()
            )
            if (result.code == 200) {
                // Null or empty data posts nothing. setValue (this runs on the main thread) hands
                // every popup to the observer; postValue would keep only the last of them.
                result.data?.takeIf { it.isNotEmpty() }?.forEach {
                    popUpLiveData.value = Pair(it.popupKey, it.showPopUp())
                }
            } else if (result.code == 499) {
                // The login check stops repeated 499 replies from resetting the index again once
                // the session is already logged out.
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
            } else {
                // A null msg falls back to the fixed text.
                throw BasicException(result.msg ?: "服务器异常")
            }
        }
    }

}
