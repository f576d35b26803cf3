/*
 * Listener for per-cid download progress, completion and failure.
 */
package com.dratavia.libdownload

interface DownloadCallback {
    fun onProgress(cid: String, progress: Long, total: Long)
    fun onComplete(cid: String)
    fun onError(cid: String, code: Int, e: Throwable?)
}
