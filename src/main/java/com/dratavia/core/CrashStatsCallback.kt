/*
 * Bugly calls this at the start of crash handling. It saves a JSON performance report with the
 * error type, message and stack into DownloadRepository under type "crash", then hands back the
 * default extra data.
 */
package com.dratavia.core

import com.dratavia.abc.utils.PerformanceMonitor
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.extension.toJsonString
import com.tencent.bugly.crashreport.CrashReport

class CrashStatsCallback : CrashReport.CrashHandleCallback() {
    @Synchronized
    override fun onCrashHandleStart(crashType: Int, errorType: String?, errorMessage: String?, errorStack: String?): MutableMap<String, String>? {
        // The number of stored crash entries becomes the new entry's key, so with 3 stored the
        // next is saved as "3".
        val count = DownloadRepository.instance!!.countCacheByType("crash")
        val deviceInfo = PerformanceMonitor.buildReport().apply {
            addProperty("errorType", errorType)
            addProperty("errorMessage", errorMessage)
            addProperty("errorStack", errorStack)
        }
        DownloadRepository.instance!!.saveCache("crash", deviceInfo.toJsonString(), "$count") // 日志任务入栈
        return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack)
    }
}
