package com.dratavia.libdownload

import android.util.Log

/**
 * Log of the download library, under the tag "Download".
 */
object DownloadLogger {
    fun log(msg: String) {
        Log.i("Download", msg)
    }
}
