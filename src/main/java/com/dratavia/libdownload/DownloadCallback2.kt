/*
 * Callback reporting an integer code and a text message, passed to downloadList.
 */
package com.dratavia.libdownload

interface DownloadCallback2 {
    fun onCode(code: Int)
    fun onMessage(message: String)
}
