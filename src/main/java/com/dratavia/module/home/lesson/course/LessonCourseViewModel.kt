/*
 * Loads a date-grouped list of lesson cards page by page from HomeApiClient, plus a lesson notice,
 * and publishes both through LiveData. reload fetches a page next to the first or last loaded card
 * and merges it into courseCards, while fetchNotice and refreshNotice load the notice and then
 * reload from the start. A companion map shared by all instances collects card numbers and cids of
 * an opened card and its neighbours. fetchCards sends that map, joined by serializeCache, and
 * removes the entries it sent once cards come back. A response code of 499 logs the session out
 * and posts index 0 to BasicState.currentIndex instead of throwing.
 */
package com.dratavia.module.home.lesson.course

import android.view.View
import com.dratavia.module.basic.BasicState
import com.dratavia.core.AppSession
import androidx.lifecycle.MutableLiveData
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.home.HomeApiClient
import com.dratavia.module.home.bean.LessonCard
import com.dratavia.module.home.bean.LessonCardData
import com.dratavia.module.home.bean.LessonNotice
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LessonCourseViewModel : BaseViewModel() {

    val courseCards = MutableLiveData<List<LessonCard>>()
    val notice = MutableLiveData<LessonNotice?>()
    /**
     * reload's second launch callback sets this to 0 and then 1, so an observer sees a change on
     * every call even when the value ends up the same.
     */
    val refreshFlag = MutableLiveData<Int>()
    /**
     * Receives the cards that fetchCards requests by id; courseCards is left untouched.
     */
    val cardList = MutableLiveData<List<LessonCard>>()

    init {
        // Each new instance replaces the shared reference, so cacheNeighbors reads the cards of
        // the most recently created view model.
        instanceRef = WeakReference(this)
    }

    /**
     * foot 0 replaces the list; -1 asks for cards before the first card and puts them in front; 1
     * asks after the last card and appends them. For example, with cards numbered 5, 6 and 7, foot
     * 1 calls getLessonCards(7, 1), and the result follows 7.
     */
    fun reload(foot: Int, mId: Int = 0) {
        launch({ toast(it) }, {
            refreshFlag.value = 0
            refreshFlag.value = 1
        }) {
            (if (courseCards.value.isNullOrEmpty())
                null
            else
                when (foot) {
                    -1 -> courseCards.value?.first()
                    1 -> courseCards.value?.last()
                    else -> null
                }).let {
                    // With an empty list the cursor is card number 0, and the direction argument
                    // is 0 only for foot -1.
                    HomeApiClient.instance.getLessonCards(it?.cardNO ?: 0, if (foot == -1) 0 else 1)
                        .run {
                            if (code != 200) {
                                // Any code other than 200 or 499 throws a BasicException carrying
                                // the server message or a fallback text.
                                if (code != 499) throw BasicException(msg ?: "服务器异常")
                                // Logs out and resets the index only while a login is still
                                // recorded, so repeated 499 responses do nothing more.
                                if (AppSession.isLogin()) {
                                    AppSession.setLogin(false)
                                    BasicState.currentIndex.postValue(0)
                                }
                            } else {
                                data?.run {
                                    withContext(Dispatchers.Main) {
                                        when (foot) {
                                            0 -> {
                                                courseCards.postValue(buildCards(myCoursePageVOS))
                                                // Only a full reload clears the cached card numbers.
                                                clearCache()
                                            }
                                            -1 -> courseCards.postValue(buildCards(myCoursePageVOS).apply { addAll(courseCards.value ?: return@apply) })
                                            1 -> courseCards.postValue(buildCards(myCoursePageVOS).apply { addAll(0, courseCards.value ?: return@apply) })
                                        }
                                    }
                                } ?: run {
                                    // A missing data block empties the list only on a full reload;
                                    // paging then leaves the list as it is.
                                    if (foot == 0) courseCards.postValue(emptyList())
                                }
                            }
                        }
                }
        }
    }

    fun fetchCards() {
        val array = serializeCache()
        // Copied before the request, so entries added or changed while it runs are kept.
        val sent = HashMap(cardNoToCid)
        if (array.isNotEmpty()) {
            launch {
                // serializeCache puts card numbers at index 0 and cids at index 1, so cids are
                // passed first here.
                HomeApiClient.instance.getLessonCardsByIds(array[1], array[0]).run {
                    if (code != 200) {
                        if (code != 499) throw BasicException(msg ?: "服务器异常")
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    } else {
                        data?.run {
                            cardList.postValue(this)
                            // The sent entries are removed only after a successful response with data, so
                            // a failed request can be retried.
                            withContext(Dispatchers.Main) {
                                // An entry is dropped only if its cid still equals the one that
                                // was sent.
                                sent.forEach { (k, v) -> if (cardNoToCid[k] == v) cardNoToCid.remove(k) }
                            }
                        }
                    }
                }
            }
        }
    }

    fun refreshNotice(view: View?) {
        // With a null view nothing runs, not even the reload.
        view?.netLoading({ toast(it.chinese()) }) {
            HomeApiClient.instance.getLessonNotice().run {
                if (code != 200) {
                    if (code != 499) throw BasicException(msg ?: "服务器异常")
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                } else {
                    // Stores the notice even when data is null, unlike fetchNotice.
                    notice.value = data
                }
            }
            // Runs after any response that did not throw, including a 499 logout.
            reload(0)
        }
    }

    fun fetchNotice() {
        launch({ toast(it) }) {
            HomeApiClient.instance.getLessonNotice().run {
                if (code != 200) {
                    if (code != 499) throw BasicException(msg ?: "服务器异常")
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                } else {
                    // Reloads only when the notice has data.
                    data?.run {
                        notice.value = this
                        reload(0)
                    }
                }
            }
        }
    }

    private fun buildCards(_cards: List<LessonCardData>) = ArrayList<LessonCard>().apply {
        val current = System.currentTimeMillis()
        val formatter = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        val formatter2 = SimpleDateFormat("MM月dd日", Locale.CHINA)
        // "今天" is formatted and parsed back to today's local midnight. A title with "年" is parsed
        // in full. A month-day title parses into 1970, so "03月05日" becomes 5 March 1970 at
        // midnight.
        _cards.forEach { data ->
            data.cardVOs.forEach {
                // header id: the day of the card's date title, in seconds
                it.headId = (if (data.dateTitle == "今天") formatter.parse(formatter.format(Date(current))).time else if (data.dateTitle.contains("年")) formatter.parse(data.dateTitle).time else formatter2.parse(data.dateTitle).time) / 1000

                it.dateTitle = data.dateTitle
                this += it
            }
        }
    }

    companion object {

        private var instanceRef: WeakReference<LessonCourseViewModel>? = null

        val instance: WeakReference<LessonCourseViewModel>?
            get  ()                                                         = instanceRef

        // card number -> cid of the opened card and its direct neighbours
        val cardNoToCid = HashMap<Int, String?>()

        fun clearCache() = cardNoToCid.clear()

        /**
         * For cards numbered 3, 4 and 5 with cids a, b and c, passing b stores {3=a, 4=b, 5=c}. An
         * unknown cid or a missing instance stores nothing.
         */
        fun cacheNeighbors(cid: String) {
            instance?.get()?.courseCards?.value?.let {
                val index = it.indexOfFirst { card -> cid == card.cid }
                if (index != -1) {
                    if (index - 1 >= 0) {
                        val previous = it[index - 1]
                        previous.cid?.let { previousCid -> cardNoToCid[previous.cardNO] = previousCid }
                    }
                    val currentCard = it[index]
                    if (!currentCard.cid.isNullOrEmpty()) cardNoToCid[currentCard.cardNO] = currentCard.cid
                    if (index + 1 < it.size) {
                        val next = it[index + 1]
                        next.cid?.let { nextCid -> cardNoToCid[next.cardNO] = nextCid }
                    }
                }
            }
        }

        // returns [card numbers, cids], each joined by "|", or an empty array when nothing is cached
        fun serializeCache(): Array<String> = run {
            val keyBuilder = StringBuilder()
            val valueBuilder = StringBuilder()
            // Keys and values are appended in the same pass, so the parts line up by position; a
            // null cid is written as "null". For example, {3=a, 5=b} gives "3|5" and "a|b", in
            // HashMap order.
            cardNoToCid.forEach { (k, v) ->
                keyBuilder.append("$k|"); valueBuilder.append("$v|")
            }
            if (keyBuilder.isNotEmpty()) keyBuilder.deleteCharAt(keyBuilder.length - 1)
            if (valueBuilder.isNotEmpty()) valueBuilder.deleteCharAt(valueBuilder.length - 1)
            // An empty array tells fetchCards to skip the request.
            if (keyBuilder.isEmpty()) arrayOf() else arrayOf(keyBuilder.toString(), valueBuilder.toString())
        }
    }

    /**
     * Releasing refetches the notice, which reloads the first page when the notice has data.
     */
    override fun release() {
        fetchNotice()
    }
}
