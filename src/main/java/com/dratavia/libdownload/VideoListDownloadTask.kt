/*
 * Fetches one video-list JSON per URL, pairing each URL with the cid at the same index, and
 * compares each listed video against the stored DownloadInfo records for that cid. Videos with no
 * valid finished file become DownloadWork items, and the collected list goes to
 * DownloadManager.downloadMp4s. When nothing needs downloading, or space is short, or an error is
 * thrown, the task calls finishWork instead. The listener is told about non-200 codes, the number
 * of pending videos and exception messages.
 */
package com.dratavia.libdownload

import android.os.StatFs
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference

/**
 * The base task gets the last url and cid, so urls.last() throws when the list is empty.
 */
class VideoListDownloadTask(cids: List<String>, urls: List<String>, saveDir: String, version: String, listener: DownloadCallback2?) : BaseDownloadTask(urls.last(), cids.last(), version, "net") {
    private var cids: List<String> = cids
    private val urls = urls
    private val saveDir = saveDir
    /**
     * The listener is held weakly, so every notification is silently skipped once it has been
     * collected.
     */
    private var listenerRef: WeakReference<DownloadCallback2> = WeakReference(listener)

    override fun equals(other: Any?): Boolean {
        // Equality looks only at cid, which is the last element of cids.
        val task = other as? VideoListDownloadTask ?: return false
        return task.cid == cid
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override fun run() {
        try {
            val videoListDir = File(saveDir)
            if (!videoListDir.exists()) {
                videoListDir.mkdirs()
            }
            val stat = StatFs(saveDir)
            // Space left after the 500 MiB reserve: 600 MiB available gives 100 MiB, while 400 MiB
            // gives a negative value and the task ends before any request.
            val availableSize = stat.availableBytes - reservedBytes
            if (availableSize < 0) {
                DownloadManager.getInstance().log("空间不足：$availableSize")
                DownloadManager.getInstance().finishWork(this)
                return
            }
            val workList = mutableListOf<DownloadWork>()
            // A single lookup covers all cids. A null repository yields no records, so every video
            // is treated as new.
            val downloadList = DownloadRepository.instance?.findDownloadsByCids(cids)
                    ?: listOf()
            urls.forEachIndexed { i, url ->
                val request = Request.Builder().url(url).build()
                // This is a blocking call on the task's thread. An IOException skips any remaining
                // URLs and goes to the outer catch.
                DownloadManager.getInstance().httpClient.newCall(request).execute().use { response ->
                    val code = response.code()
                    DownloadManager.getInstance().log("请求${cids[i]} 学习内容的视频列表code: $code")
                    if (code == 200) {
                        response.use {
                            val stringRes = response.body()?.string()
                            if (!stringRes.isNullOrEmpty()) {
                                val videoList = JSONObject(stringRes).getJSONArray("videos")
                                // These are the records for this cid, matched below by both url
                                // and version.
                                val cidDownloadList = downloadList.filter { it.cid == cids[i] }
                                for (j in 0 until videoList.length()) {
                                    val videoInfo = videoList.getJSONObject(j)
                                    val videoUrl = videoInfo.getString("url")
                                    val videoVersion = videoInfo.getString("version")
                                    var downloadInfo = cidDownloadList.firstOrNull { it.url == videoUrl && it.version == videoVersion }
                                    if (downloadInfo == null) {
                                        val cid = cids[i]
                                        // An unknown video gets a fresh record with zeroed sizes
                                        // and progress, the "mp4" type and finish 0.
                                        downloadInfo = DownloadInfo(0, cid, videoUrl, videoVersion, "", 0L, "mp4", 0L, 0L, 0.0f, 0)
                                    }
                                    // A finished record is skipped only when its file exists with
                                    // the stored length. Otherwise the record is reset, saved and
                                    // queued again after the file is deleted.
                                    if (downloadInfo.finish == 1) {
                                        val mp4File = File(downloadInfo.localPath)
                                        if (mp4File.exists() && mp4File.length() == downloadInfo.length) {
                                            continue
                                        } else {
                                            downloadInfo.finish = 0
                                            DownloadRepository.instance?.updateDownload(downloadInfo)
                                            mp4File.delete()
                                        }
                                    }
                                    workList.add(DownloadWork(cids[i], videoUrl, videoVersion, saveDir, downloadInfo))
                                }
                            }
                        }
                    } else {
                        // A non-200 code is only reported, and the loop moves on to the next URL.
                        listenerRef.get()?.onMessage("$code")
                    }
                }
            }
            listenerRef.get()?.onCode(workList.size)
            DownloadManager.getInstance().log("需要下载学习内容的视频个数为: ${workList.size}")
            // With an empty work list the task finishes at once. Otherwise the manager receives
            // the list together with this task.
            if (workList.isEmpty()) {
                DownloadManager.getInstance().finishWork(this)
            } else {
                DownloadManager.getInstance().downloadMp4s(workList, this)
            }
        } catch (t: Throwable) {
            // Any failure, including a JSON key missing from the response, reports its message and
            // ends the task.
            t.printStackTrace()
            listenerRef.get()?.onMessage(t.localizedMessage.toString())
            DownloadManager.getInstance().finishWork(this)
        }
    }
}
