/*
 * Runnable download-task base holding url, cid, version, type, a 500 MiB byte threshold, a cancel
 * flag and a synchronized done flag.
 */
package com.dratavia.libdownload

abstract class BaseDownloadTask(val url: String, val cid: String, val version: String, var type: String) : Runnable {
    val reservedBytes = (500 * 1024 * 1024).toLong()
    val maxBytes = (500 * 1024 * 1024).toLong()
    var isCancelled: Boolean = false
        set(value) { field = value }
    var done: Boolean = false
        @Synchronized get
        @Synchronized set
}
