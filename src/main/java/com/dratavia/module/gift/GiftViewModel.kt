/*
 * Keeps a flat list of gift units and their lessons' finish flags in step with the server and a
 * local cache. loadGifts fills giftData. finishLesson and syncUnitFinish then look units up in it,
 * writing and reading a cache entry keyed by level and unit joined with an underscore.
 */
package com.dratavia.module.gift

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.bean.Result
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.basic.extension.toJsonString
import com.dratavia.module.gift.bean.GiftUnit

class GiftViewModel : BaseViewModel() {

    /**
     * Holds units from every gift in the order loadGifts builds; finishLesson's position indexes
     * into this list.
     */
    val giftData = MutableLiveData<List<GiftUnit>>()

    fun loadGifts(view: View?) {
        if (view == null) return
        view.netLoading {
            val result = GiftApiClient.getApi().getGiftList()
            if (result.code == 200) {
                val list = arrayListOf<GiftUnit>()
                // Gifts are walked by ascending level and units by ascending number, and every
                // lesson takes its unit's finish flag.
                result.gift?.sortedBy { it.level }
                        ?.forEach { gift ->
                            gift.units.forEach { unit ->
                                unit.lessons.forEach { it.finish = unit.finish }
                            }
                            list.addAll(gift.units.sortedBy { it.unit })
                        }
                giftData.postValue(list)
            } else {
                val failure = Result(result.code, result.msg, "")
                when (failure.code) {
                    200 -> failure.data
                    // session expired: drop the login state once
                    499 -> if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                    else -> throw BasicException(failure.msg ?: "服务器异常")
                }
            }
        }
    }

    fun finishLesson(imageId: Int?, position: Int, cross: () -> Unit) {
        giftData.value?.get(position)?.apply {
            lessons.firstOrNull { it.imageId == imageId }?.let { lesson ->
                lesson.finish = true
                launch {
                    // Caches the whole unit as JSON, so level 2 unit 5 is stored under key 2_5,
                    // which syncUnitFinish reads back.
                    DownloadRepository.instance?.getOrCreateCache("gift", "${level}_${unit}", this@apply.toJsonString())
                }
            }
            // This runs even when no lesson matched imageId, and an empty lesson list counts as
            // all finished.
            if (lessons.all { it.finish }) {//完成的
                EventTracker.retry {
                    val result = GiftApiClient.getApi().saveGift(level, unit)
                    // The block yields true on 200 and false on 499; any other code throws
                    // BasicException.
                    when (result.code) {
                        200 -> {
                            result.data
                            true
                        }
                        // session expired: drop the login state once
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
                cross()
            }
        }
    }

    /**
     * Calls done immediately when the unit is already finished; otherwise done runs after the
     * cache merge, even if no cache entry exists.
     */
    fun syncUnitFinish(unit: GiftUnit, done: () -> Unit) {
        if (unit.finish) {
            done()
        } else {
            launch {
                DownloadRepository.instance?.getCache("gift", "${unit.level}_${unit.unit}")?.value?.let {
                    val list = AppSession.getGson().fromJson(it, GiftUnit::class.java)
                            .lessons
                    giftData.value?.firstOrNull { it.level == unit.level && it.unit == unit.unit }
                            ?.lessons
                            ?.forEach { lesson ->
                                lesson.finish = list.firstOrNull { it.imageId == lesson.imageId }?.finish ?: false
                            }
                }
                done()
            }
        }
    }

}
