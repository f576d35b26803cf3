/*
 * Holds the state of a course path screen: the flat list of lesson nodes for the selected level,
 * the details of each unit, the banner, and values the server reports such as cid, userLevel and
 * the remaining course count. fetchMajorConfig fills nodes for the level held in levelLiveData.
 * selectNode, usually reached through the 300 ms debounce in markVisibleItem, then writes details
 * into the node objects already in that list and reports each unit through detailState.
 * levelLiveData must already hold the requested level when a config answer arrives, or the answer
 * is dropped. On every request, code 499 logs the user out and any other code besides 200 becomes
 * a BasicException.
 */
package com.dratavia.module.home.lesson.path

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
import com.dratavia.module.home.bean.MajorNod
import com.dratavia.module.home.bean.PathBanner
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

class CoursePathViewModel : BaseViewModel() {

    /**
     * Holds one entry per node across all units, in order; fetchMajorConfig sets each node's
     * level, 1-based unit, position in its unit and unit size.
     */
    val nodes = MutableLiveData<List<MajorNod>>()
    /**
     * Posted as (unit, number of details received), because details are written into existing
     * nodes and no new list is posted for them.
     */
    val detailState = MutableLiveData<Pair<Int, Int>>()
    val levelLiveData = MutableLiveData<Int>()
    val titleLiveData = MutableLiveData<String>()
    /**
     * Number of units in the last accepted config answer; selectNode uses it to decide whether a
     * next unit exists.
     */
    private var majorCount: Int = 0

    /**
     * The user's level as reported by the server, overwritten by each accepted config answer;
     * isSelectedLevelCurrent is false when no level is selected.
     */
    @Volatile
    var userLevel: Int = 0
        private set

    /**
     * 当前选中的级别是否为用户所在级别
     */
    fun isSelectedLevelCurrent() = levelLiveData.value?.let { it == userLevel } ?: false

    var residueCourseNum: Int = 0
        private set

    @Volatile
    var cid = ""
        private set

    val banner = MutableLiveData<PathBanner>()

    fun reset() {
    }

    fun loadNodes(actionView: View?, level: Int) {
        // Only a list that was already posted empty takes the blocking loading path; a null value
        // or a filled list goes through loadLevel, where errors only show a toast.
        if (nodes.value?.isEmpty() == true) {
            actionView?.netLoading({
                it.printStackTrace()
                toast(it.chinese())
                // Posting an empty list on failure sends the next call down this loading path
                // again.
                nodes.postValue(emptyList())
            }, cancelable = false, net = { fetchMajorConfig(level) })
        } else {
            loadLevel(level)
        }
    }

    fun loadLevel(level: Int) {
        launch({ toast(it) }) {
            fetchMajorConfig(level)
        }
    }

    suspend fun fetchMajorConfig(level: Int) {
        val result = HomeApiClient.getApi().getMajorConfig(level)
        when (result.code) {
            200 -> {
                val data = result.data ?: return
                // An answer for a level that is no longer selected changes nothing.
                if (levelLiveData.value != level) return
                val configList = mutableListOf<MajorNod>()
                // majorConfig is a list of units, each a list of nodes; units of sizes 2 and 3
                // give five entries with unit 1,1,2,2,2 and index 0,1,0,1,2.
                for ((unit, majorConfig) in data.bizData.majorConfig.withIndex()) {
                    for ((index, nod) in majorConfig.withIndex()) {
                        nod.realLevel = level
                        nod.unit = unit + 1
                        nod.index = index
                        nod.size = majorConfig.size
                    }
                    configList.addAll(majorConfig)
                }
                cid = data.bizData.cid
                userLevel = data.bizData.level
                majorCount = data.bizData.majorConfig.size
                titleLiveData.postValue(data.bizData.ketLevelTitle)
                residueCourseNum = data.bizData.residueCourseNum

                val isFirstNodeSame = nodes.value?.firstOrNull()?.realLevel == level

                // A new list is posted when the level changed or the unit sequence differs, e.g.
                // old [1,1,2] against new [1,2,2]; otherwise the old list is posted again with its
                // details attached, and configList is discarded.
                if (!isFirstNodeSame
                    || (isFirstNodeSame && configList.map { it.unit }.toString() != nodes.value?.map { it.unit }
                        .toString())
                ) {
                    nodes.postValue(configList)
                } else if (isFirstNodeSame) {
                    //如果unit顺序一样，则NodeDetail数据还能正常使用，刷新一次
                    nodes.postValue(nodes.value)
                }
            }
            499 -> {
                // Logs the session out only while logged in and resets BasicState.currentIndex to
                // 0; later 499 answers change nothing.
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
            }
            else -> throw BasicException(result.msg ?: "服务器异常")
        }
    }

    private suspend fun fetchNodeDetails(level: Int, unit: Int) {
        val result = HomeApiClient.getApi().getMajorNodes(level, unit)
        when (result.code) {
            200 -> {
                val nodeDetails = result.data ?: return
                // Details are matched by position to the nodes of this unit; extra details are
                // ignored, and nodes beyond the detail count keep their old detail.
                nodes.value?.let { list ->
                    list.filter { it.unit == unit }.forEachIndexed { index, nod ->
                        if (index < nodeDetails.size) {
                            nod.detail = nodeDetails[index]
                        }
                    }
                }
                detailState.postValue(Pair(unit, nodeDetails.size))
            }
            499 -> {
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
            }
            else -> throw BasicException(result.msg ?: "服务器异常")
        }
    }

    fun selectNode(nodeIndex: Int, forceRefresh: Boolean = false) {
        if (nodeIndex == -1) {
            return
        }
        nodes.value?.get(nodeIndex)?.let { nod ->
            val level = nod.realLevel
            val unit = nod.unit
            // The last unit has no next one: with majorCount 3, unit 3 gives null and only unit 3
            // is fetched.
            val nextUnit = if (unit < majorCount) unit + 1 else null
            // Counted before launching so that pendingCount includes this request at once; the
            // second block passed to launch decrements it.
            pendingDetails++
            launch({ toast(it) }, { pendingDetails-- }) {
                //没有详情数据或强制刷新时请求
                if (nod.detail == null || forceRefresh) {
                    // Awaiting here keeps the two unit requests in sequence, with the current unit
                    // fetched first.
                    coroutineScope {
                        async { fetchNodeDetails(level, unit) }
                    }.await()
                }

                //下一个unit是否有数据，没有就请求
                if (nextUnit == null) {
                    return@launch
                }

                val nextHasDetail = nodes.value?.find { it.unit == nextUnit }?.detail != null
                if (!nextHasDetail || forceRefresh) {
                    coroutineScope {
                        async { fetchNodeDetails(level, nextUnit) }
                    }.await()
                }
            }
        }
    }

    fun loadBanner(level: Int) {
        launch {
            // Tablets and phones use separate banner endpoints for the same level.
            val result = if (AppSession.isPad()) {
                HomeApiClient.getApi().getPadPathBanner(level)
            } else {
                HomeApiClient.getApi().getPhonePathBanner(level)
            }
            when (result.code) {
                200 -> result.data?.let { bannerData -> banner.postValue(bannerData) }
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
     * Detail requests started by selectNode and not yet finished.
     */
    private var pendingDetails = 0

    fun pendingCount() = pendingDetails

    fun currentCid() = cid

    fun isNodeListReady() = nodes.value?.isNotEmpty() == true

    /**
     * Loads the level's nodes (with the loading view on actionView) and its banner.
     */
    fun bindLevel(actionView: View?, level: Int) {
        loadNodes(actionView, level)
        loadBanner(level)
    }

    private var visibleJob: Job? = null

    /**
     * The node at index came into view: its unit's details (and the next unit's) are loaded
     * shortly after, unless scrolling starts again first.
     */
    fun markVisibleItem(index: Int, force: Boolean = false) {
        // Each call cancels the previous pending one, so during fast scrolling only an index that
        // stays put for 300 ms reaches selectNode.
        visibleJob?.cancel()
        visibleJob = launch {
            delay(300)
            selectNode(index, force)
        }
    }

    fun onScrollDragging() {
        // Cancels only a load still in its delay; a selectNode that has already started launches
        // its own coroutine and keeps running.
        visibleJob?.cancel()
    }

    /**
     * Stays -1 until restoreLevel is called.
     */
    private var defaultLevel = -1

    /**
     * The level shown when no node list is ready yet: the last one restored, e.g. the user's level.
     */
    fun getDefaultLevel() = defaultLevel

    fun restoreLevel(level: Int) {
        defaultLevel = level
    }

    override fun release() {
        // Reloads the config for the selected level; does nothing when no level has been selected.
        levelLiveData.value?.let { loadLevel(it) }
    }
}
