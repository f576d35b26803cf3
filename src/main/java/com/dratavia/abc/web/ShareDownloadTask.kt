/*
 * Downloads the image at url with the shared OkHttp client and writes it, compressed, into the
 * file given by url.shareImageFile(). The call returns true on success; a response with no body
 * skips compression but still returns true.
 */
package com.dratavia.abc.web

import com.dratavia.abc.api.ApiClient
import com.dratavia.abc.extensions.shareImageFile
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.utils.BitmapCompressor
import com.dratavia.module.basic.extension.chinese
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

class ShareDownloadTask(private val url: String) {
    suspend fun run(): Boolean = runCatching {
        val image = url.shareImageFile()
        ApiClient.httpClient
            .newCall(Request.Builder().url(url).get().build())
            .execute()
            .body()
            ?.use { body ->
                body.byteStream().use { stream ->
                    BitmapCompressor.compressToFile(stream, 500, image)
                }
            }
        true
    }.getOrElse { error ->
        withContext(Dispatchers.Main) {
            // On any exception, a toast is shown on the main thread and false is returned.
            error.chinese("分享失败，请重试").toast()
        }
        false
    }
}
