package com.dratavia.libdownload

import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.ZipInputStream

/**
 * Downloads one file of a course into path (any other than a zip into its cid's own folder under
 * teacher/, which the course cleaner keeps, as lessons' videos may share a name), resuming a
 * partial file with a Range request. Setting done stops the transfer between two reads; the
 * partial file stays for the next run. A zip is unpacked beside itself into a directory named by
 * cid.
 */
class DownloadWork(
    cid: String,
    url: String,
    version: String,
    val path: String,
    val info: DownloadInfo,
    private var callback: DownloadCallback? = null,
) : BaseDownloadTask(url, cid, version, info.type) {

    fun updateCallback(callback: DownloadCallback?, restart: () -> Unit) {
        this.callback = callback
        restart()
    }

    override fun run() {
        isCancelled = true
        try {
            val file = File(if (type == "zip") path else File(path, "teacher/$cid").path, url.substringBefore("?").substringAfterLast("/"))
            file.parentFile?.mkdirs()
            if (info.createTime == 0L) info.createTime = System.currentTimeMillis()
            info.startTime = System.currentTimeMillis()
            info.localPath = file.absolutePath
            val offset = if (file.exists()) file.length() else 0L
            val request = Request.Builder().url(url).header("Range", "bytes=$offset-").build()
            val client = DownloadManager.getInstance().httpClient
            var firstResponse = client.newCall(request).execute()
            if (firstResponse.code() == 416) {
                // The range starts past the remote file's end, so fetch the whole file again.
                firstResponse.close()
                firstResponse = client.newCall(Request.Builder().url(url).build()).execute()
            }
            firstResponse.use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                val body = response.body()!!
                // A server that ignores Range sends the whole file again.
                val start = if (response.code() == 206) offset else 0L
                val total = start + body.contentLength()
                RandomAccessFile(file, "rw").use { out ->
                    out.setLength(start)
                    out.seek(start)
                    val buffer = ByteArray(8192)
                    var received = start
                    body.byteStream().use { input ->
                        while (!done) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            received += n
                            callback?.onProgress(cid, received, total)
                        }
                    }
                    info.length = received
                }
            }
            if (done) return
            val seconds = (System.currentTimeMillis() - info.startTime) / 1000f
            info.speed = if (seconds > 0f) info.length / 1024f / seconds else info.length / 1024f
            if (type == "zip") unzip(file, File(path, cid))
            info.finish = 1
            DownloadManager.getInstance().finishWorkAndSaveDb(this)
            callback?.onComplete(cid)
        } catch (e: Throwable) {
            DownloadLogger.log("下载失败：$url $e")
            DownloadManager.getInstance().finishWork(this)
            callback?.onError(cid, 0, e)
        } finally {
            isCancelled = false
        }
    }

    private fun unzip(zip: File, dir: File) {
        ZipInputStream(zip.inputStream()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val target = File(dir, entry.name)
                val root = dir.canonicalPath + File.separator
                if (!target.canonicalPath.startsWith(root) && target.canonicalPath != dir.canonicalPath) {
                    throw IOException("Zip entry outside target directory: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { input.copyTo(it) }
                }
            }
        }
    }
}
