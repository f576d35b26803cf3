/*
 * Downloads audio from a URL into a file named from the URL's md5 under the audio storage path,
 * allowing only one download per URL at a time. enqueueDownload records the caller's callback and
 * posts a message to a background HandlerThread. That thread's handler runs downloadAudio, which
 * starts an asynchronous OkHttp call. When the call succeeds, the callback runs on the main
 * looper. pendingCallbacks is shared by the caller's thread, the handler thread, OkHttp's callback
 * threads and the main thread, and every access locks the map itself.
 */
package com.dratavia.abc.audio

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.Logger
import com.dratavia.abc.extensions.urlName
import com.dratavia.abc.extensions.md5
import com.dratavia.abc.utils.StorageUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class AudioDownloader {
    /**
     * Keyed by URL. A present key means that URL's download is in flight; the value may be null
     * when the caller wants no notification.
     */
    private val pendingCallbacks = HashMap<String, (() -> Unit)?>()

    private var handler: Handler

    init {
        val thread = HandlerThread("audio")
        thread.start()
        // The handler callback always returns true, so every message counts as handled.
        handler = Handler(thread.looper, { downloadAudio(it) })
    }

    fun enqueueDownload(url: String, callback: (() -> Unit)?) {
        synchronized(pendingCallbacks) {
            // A second request for a URL already in flight is ignored, and its callback is never
            // invoked.
            if (!pendingCallbacks.containsKey(url)) {
                pendingCallbacks.put(url, callback)
                Logger.i("下载音频:" + url)
                val msg = handler.obtainMessage()
                val b = Bundle()
                b.putString("url", url)
                msg.data = b
                handler.sendMessage(msg)
            }
        }
    }

    private fun downloadAudio(msg: Message): Boolean {
        val url = msg.data.getString("url")!!
        url.urlName()
        val cacheFilename = "abc.${url.md5()}"
        val file = File(StorageUtils.getAudioPath(), cacheFilename)
        // Any existing copy is deleted before the request is sent, so an earlier download is never
        // reused.
        if (file.exists()) file.delete()
        val request = Request.Builder().url(url).build()
        OkHttpClient.Builder().build().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Removing the entry on failure lets the same URL be enqueued again; no callback
                // is run.
                synchronized(pendingCallbacks) { pendingCallbacks.remove(url) }
                Logger.i("下载音频error:" + url)
                file.delete()
            }

            override fun onResponse(call: Call, response: Response) {
                var input: InputStream? = null
                val buffer = ByteArray(2048)
                var output: FileOutputStream? = null
                try {
                    // A non-2xx status is turned into an IOException, so the catch below removes
                    // the entry and deletes the partial file.
                    if (!response.isSuccessful) {
                        response.body()?.close()
                        throw IOException("HTTP " + response.code())
                    }
                    input = response.body()?.byteStream()
                    output = FileOutputStream(file)
                    input.use { i ->
                        output.use { o ->
                            while (true) {
                                val len = i?.read(buffer)
                                if (len == -1) break
                                o.write(buffer, 0, len!!)
                            }
                        }
                    }
                    output.flush()
                    output.close()
                    input?.close()
                    Logger.i("下载音频finish:" + url)
                    val mainHandler = Handler(Looper.getMainLooper())
                    // The callback is posted to the main thread. The entry is removed only after
                    // the callback runs, so repeat requests stay ignored until then.
                    mainHandler.post {
                        synchronized(pendingCallbacks) { pendingCallbacks[url] }?.invoke()
                        synchronized(pendingCallbacks) { pendingCallbacks.remove(url) }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    synchronized(pendingCallbacks) { pendingCallbacks.remove(url) }
                    try {
                        input?.close()
                        output?.close()
                    } catch (closeError: IOException) {
                    }
                    file.delete()
                }
            }
        })
        return true
    }

    companion object {
        /**
         * A single shared instance is created lazily under a lock, so only one "audio"
         * HandlerThread is started.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AudioDownloader() }
    }
}
