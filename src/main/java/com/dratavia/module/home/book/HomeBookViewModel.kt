/*
 * Fetches the level list and the books for one level through HomeApiClient, then publishes the
 * results through LiveData. loadLevel posts the levels and seeds selectedLevelData with the
 * default level, which release later reads. loadBooks flattens the grouped books into one list and
 * also posts the groups. Code 499 while logged in clears the login and posts 0 to
 * BasicState.currentIndex, and any other code other than 200 throws BasicException with the server
 * message or a fallback.
 */
package com.dratavia.module.home.book

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.home.HomeApiClient
import com.dratavia.module.home.bean.BookEntity
import com.dratavia.module.home.bean.Level
import com.dratavia.module.home.bean.PadBookEntity

class HomeBookViewModel : BaseViewModel() {

    val levelData = MutableLiveData<Level>()
    val bookListData = MutableLiveData<List<BookEntity>>()
    val statusCode = MutableLiveData<Int>()
    /**
     * The private setter only stops reassigning the property, so other classes can still post
     * values to this LiveData.
     */
    var selectedLevelData = MutableLiveData<String>()
        private set
    val padBookListData = MutableLiveData<List<PadBookEntity>>()

    /**
     * A null statusView skips netLoading, so no request is made.
     */
    fun loadLevel(statusView: View?){
        statusView?.netLoading(net = {
            val result = HomeApiClient.api.getLevelList()
            when (result.code) {
                200 -> {
                    result.data?.let {
                        levelData.postValue(it)
                        // The selected level starts as the server's default level, and release
                        // refetches books for it.
                        selectedLevelData.postValue(it.defaultLevel)
                    }
                }
                499 -> if (AppSession.isLogin()){
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
                else -> throw BasicException(result.msg ?: "服务器异常")
            }
        })
    }

    fun loadBooks(statusView: View?, level : String?){
        // A null level returns before any request is sent.
        if (level == null) return
        statusView?.netLoading(net = {
            val result = HomeApiClient.api.getPadBookList(level)
            when (result.code) {
                200 -> {
                    val arrayList = ArrayList<BookEntity>()
                    // Groups holding 3 and 2 books give one list of 5. A null data field posts an
                    // empty list here but null to padBookListData.
                    result.data?.forEach { arrayList.addAll(it.bookList) }
                    bookListData.postValue(arrayList)
                    padBookListData.postValue(result.data)
                }
                499 -> if (AppSession.isLogin()){
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
                else -> throw BasicException(result.msg ?: "服务器异常")
            }
        })
    }

    override fun release() {
        // The refresh only runs if a book list was loaded before, and it uses the currently
        // selected level.
        if (bookListData.value != null){
            launch {
                val level = selectedLevelData.value ?: return@launch
                val result = HomeApiClient.api.getPadBookList(level)
                when (result.code) {
                    200 -> {
                        val arrayList = ArrayList<BookEntity>()
                        result.data?.forEach { arrayList.addAll(it.bookList) }
                        // Only the flat list is refreshed, so padBookListData keeps the groups
                        // from the last loadBooks call.
                        bookListData.postValue(arrayList)
                    }
                    499 -> if (AppSession.isLogin()){
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                    else -> throw BasicException(result.msg ?: "服务器异常")
                }
            }
        }
    }
}
