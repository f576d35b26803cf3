/*
 * Sends a monitoring event describing a course's download progress, built from the download
 * manager's status array and posted on a coroutine from the view model's launch helper.
 */
package com.dratavia.abc.web

import com.google.gson.JsonObject
import com.dratavia.libdownload.DownloadManager
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.extension.formatTimestamp
import com.dratavia.module.basic.extension.launch

class WebViewModel : BaseViewModel() {
    /**
     * Returns at once and does the work asynchronously, so callers get no result or failure
     * signal.
     */
    fun launchDownloadReport(cid: String) {
        launch {
            // Any failure while reporting is ignored
            runCatching {
                // status: cid, total count, loaded count, start time, last time
                val status = DownloadManager.getInstance().getCourseStatus(cid)
                // Each cast assumes the array position holds that exact type; a mismatch or a
                // short array throws inside runCatching and the report is dropped.
                val body = JsonObject().apply {
                    addProperty("cid", status[0] as String)
                    addProperty("totalCount", status[1] as Int)
                    addProperty("loadedCount", status[2] as Int)
                    addProperty("startTime", (status[3] as Long).formatTimestamp())
                    addProperty("lastTime", (status[4] as Long).formatTimestamp())
                }
                // productID is sent as an empty string; cid is passed both here and inside body.
                EventTracker.basicApiService.pbMonitor(
                        "show_download_dialog",
                        productID = "",
                        cid = cid,
                        body = body
                )
            }
        }
    }
}
