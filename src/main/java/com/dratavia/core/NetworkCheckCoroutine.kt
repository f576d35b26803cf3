/*
 * Loops for as long as the given scope is active, with 10 seconds between rounds. Each round
 * builds a performance report and sends it to the monitor endpoint, tagged with the current
 * activity and page. It then removes cached "situation2" entries whose value is a reachable web
 * URL. Each step sits in its own runCatching, so a failure only prints a stack trace and the next
 * round still runs.
 */
package com.dratavia.core

import android.util.Patterns
import com.dratavia.abc.extensions.writeInfoToLog
import com.dratavia.abc.utils.CatonMonitor
import com.dratavia.abc.utils.NetworkUtils
import com.dratavia.abc.utils.PerformanceMonitor
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.libdownload.CacheInfo
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.extension.toJsonString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.io.File

object NetworkCheckCoroutine {

    object UrlCheckCoroutine {
        /**
         * The entry is removed only when its URL is reachable; one that is unreachable stays
         * cached for the next round.
         */
        suspend fun run(cache: CacheInfo) {
            if (NetworkUtils.checkUrlReachable(cache.value))
                DownloadRepository.instance?.removeCache(cache)
        }
    }

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {

            delay(10 * 1000)

            runCatching {
                val deviceInfo = PerformanceMonitor.buildReport().apply {
                    // The directory size is divided by 1024 three times, so 1073741824 becomes
                    // 1.0.
                    addProperty("disk_appUse", File(StorageUtils.getExternalFilesPath()).run { PerformanceMonitor.getDirSize(this) }.div(1024f).div(1024f).div(1024f))
                    addProperty("ping_baidu", NetworkUtils.measurePingDelay("baidu.com"))
                    addProperty("ping_dratavia", NetworkUtils.measurePingDelay("courses.cdn.example"))
                }
                run { deviceInfo.toJsonString().writeInfoToLog("deviceInfo") }
                EventTracker.basicApiService.pbMonitor("net_ping", body = deviceInfo, productID = CatonMonitor.activityName ?: "", cid = CatonMonitor.pageName)
            }.onFailure { it.printStackTrace() }

            runCatching {
                val situationTaskList: List<CacheInfo>? = DownloadRepository.instance?.findCachesByType("situation2")
                situationTaskList?.forEach {
                    val isUrlOk = Patterns.WEB_URL.matcher(it.value).matches()
                    // Each async is awaited at once, so URLs are checked one after another. Values
                    // that are not valid web URLs are skipped.
                    if (isUrlOk) scope.async { UrlCheckCoroutine.run(it) }.await()
                }
            }.onFailure { it.printStackTrace() }
        }
    }
}
