/*
 * Schedules download and cleanup tasks on a three-thread pool and keeps the list of download tasks
 * that pause, resume and reprioritise. Most public methods lock on the manager itself, and nested
 * calls such as pause inside startDownload re-enter that same monitor. DownloadRepository records
 * hold download state, and their finish flag, localPath and version decide whether startDownload
 * returns a local file or queues a DownloadWork. finishWork and finishWorkAndSaveDb drop a task
 * from the list, while queryVideo, getProgress and getCourseStatus read the repository.
 */
package com.dratavia.libdownload

import android.Manifest.permission
import androidx.annotation.RequiresPermission
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import okhttp3.OkHttpClient
import okhttp3.Protocol

class DownloadManager {
    /**
     * Unbounded queue shared with workPool; pause and stopAll clear it, which drops every waiting
     * runnable, including cleanup tasks that were never added to works.
     */
    private val workQueue = LinkedBlockingQueue<Runnable>()
    private val works = arrayListOf<BaseDownloadTask>()    // 用于存储或者重启，cancel的任务
    /**
     * Core and maximum size are both 3, so at most three tasks run at once and the rest wait in
     * workQueue in submission order.
     */
    private val workPool = ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, workQueue)
    /**
     * One client with 30-second connect, read and write timeouts, offering only HTTP/1.1.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .protocols(listOf(Protocol.HTTP_1_1))
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Submits a task only if works holds no equal task, so repeating the call with the same object
     * does not run it twice.
     */
    private fun addWork(q: BaseDownloadTask) {

        synchronized(this) {
            log("addWork :" + works.contains(q))
            if (!works.contains(q)) {
                works.add(q)
                workPool.execute(q)
            }

        }
    }

    /**
     * Drops queued runnables and forgets every tracked task; tasks already on a pool thread are
     * not interrupted here, and only those with isCancelled set get done = true.
     */
    fun stopAll() {
        log("下载停止 ${works.size}")
        synchronized(this) {
            workQueue.clear()
            works.filter {
                it.isCancelled
            }.forEach { it.done = true }
            works.clear()
        }

    }

    /**
     * Restarts tracked tasks only when nothing is waiting in the pool queue; an unknown url starts
     * from index 0.
     */
    fun resume(from: String) {
        log(" 下载继续 ${works.size}")
        synchronized(this) {

            if (workPool.queue.isEmpty()) {
                var start = works.indexOfFirst {//从点击的视频开始下载
                    it.url == from
                }
                if (start == -1) start = 0 // 列表找不到，那么 执行所有任务
                val subList = works.subList(start, works.size).filter { !it.isCancelled }

                // Example: works [A, B, C] with from equal to B's url gives start 1, so works
                // becomes [B, C] without cancelled tasks; with start 0 works keeps every entry,
                // cancelled ones included, though only non-cancelled ones run.
                if (start > 0) {// 只保留从点击的视频开始的任务
                    works.clear()
                    works.addAll(subList) // 过滤掉已经取消的
                }

                subList.forEach {
                    it.done = false
                    workPool.execute(it)
                }
            }
        }
    }

    /**
     * Only acts if runnables are waiting: it clears them and, for tracked tasks with isCancelled
     * set, sets done = true and resets isCancelled; running tasks keep going.
     */
    fun pause() {
        log(" 下载暂停pause ${works.size}")
        synchronized(this) {

            if (workPool.queue.isNotEmpty()) {
                workPool.queue.clear()
                works.filter { it.isCancelled }.forEach {
                    it.done = true
                    it.isCancelled = false
                }
            }
        }
    }

    /**
     * Once removed, the task no longer counts as a duplicate, so addWork accepts it again.
     */
    fun finishWork(downloadInfo: BaseDownloadTask) {
        synchronized(this) {
            log("下载完成：${downloadInfo.url}")
            works.remove(downloadInfo)
        }

    }

    /**
     * Same as finishWork, but first writes the task's info record through the repository when one
     * exists.
     */
    fun finishWorkAndSaveDb(downloadWork: DownloadWork) {
        synchronized(this) {
            log("下载完成，更新数据库：${downloadWork.info}")
            DownloadRepository.instance?.updateDownload(downloadWork.info)
            works.remove(downloadWork)
        }

    }

    /**
     * Returns the local file path when a finished record matches, otherwise an empty string after
     * queuing or re-queuing the download.
     */
    fun startDownload(url: String, cid: String, version: String, path: String?, callback: DownloadCallback?): String {
        synchronized(this) {
            // A task already tracked for this url is not duplicated: waiting work is paused and
            // the existing task gets the new callback, with its re-execution passed as the lambda
            // to updateCallback.
            val runningWork = works.find { it.url == url }
            if (runningWork != null) {
                pause()
                val downloadWork = runningWork as DownloadWork
                downloadWork.updateCallback(callback) {
                    runningWork.done = false
                    workPool.execute(runningWork)
                }
                return ""
            }
            var exitPath: String = ""

            // Without a stored record, a fresh DownloadInfo with did 0 and an empty localPath is
            // used.
            var info = DownloadRepository.instance?.findDownload(url, cid) ?: DownloadInfo(0, cid, url, version, "", 0L, "zip", 0L, 0L, 0f, 0)
            log("查询数据库：$info")

            // A null path reports error 801 to the callback and returns the empty string without
            // touching the repository.
            if (path == null) {
                callback?.onError(cid, 801, Throwable("目录创建失败，请退出重试。"))
                return exitPath
            } else {

                val downloadWork = DownloadWork(cid, url, version, path, info, callback)
                if (info.finish == 1) {
                    try {
                        log("数据比对：希望：${info.version}  本地：${downloadWork.version}")
                        // Reuse needs equal versions and a nonzero number after the last
                        // underscore: "x_120" keeps the file, while "x_0" deletes it and marks the
                        // record unfinished.
                        if (info.version == downloadWork.version && info.version.split("_").last().toLong() != 0L) {
                            exitPath = info.localPath
                        } else {
                            File(info.localPath).delete()
                            info.finish = 0
                            DownloadRepository.instance?.updateDownload(info)
                            log("删除数据库数据： $info")
                        }

                    } catch (e: Throwable) {
                        // A non-numeric suffix throws NumberFormatException and lands here, so the
                        // record is marked unfinished and stored again.
                        e.printStackTrace()
                        info.finish = 0
                        DownloadRepository.instance?.updateDownload(info)
                    }

                }
                // An empty localPath is treated as a record not yet stored, so it is inserted and
                // the returned row id becomes did, or 0 without a repository.
                if (info.localPath.isEmpty()) {
                    info.did = DownloadRepository.instance?.insertDownload(info)?.toInt() ?: 0
                }
                // Pausing first empties the pool queue, so when addWork accepts the new work it is
                // first in line.
                if (exitPath.isEmpty()) {
                    pause()
                    addWork(downloadWork)
                }


            }

            return exitPath
        }
    }

    /**
     * Cleanup runs on the same pool but is not added to works, so resume never restarts it, and a
     * later pause still drops it while it waits.
     */
    @RequiresPermission(permission.WRITE_EXTERNAL_STORAGE)
    fun downloadCourse(coursePath: String, cids: Array<String>) {
        synchronized(this) {
            workPool.execute(CourseCleanTask(coursePath, cids))
        }

    }

    /**
     * Returns the local path for a finished record whose file exists, otherwise the url itself;
     * any exception also yields the url.
     */
    fun queryVideo(url: String): String {
        synchronized(this) {
            try {
                val info = DownloadRepository.instance?.findDownloadByUrl(url)
                var exitPath: String? = info?.localPath
                if (exitPath.isNullOrEmpty() || info?.finish == 0 || !File(exitPath).exists()) {
                    exitPath = url
                }
                // Playing from the url pauses waiting downloads, while a local hit resumes them
                // starting from the task with this url.
                if (exitPath == url) pause() else resume(url) //非本地暂停或者开启下载。
                log("查询视频 $exitPath $info")
                return exitPath ?: url
            } catch (e: Throwable) {
                return url
            }
        }
    }

    /**
     * Queues one VideoListDownloadTask covering all given ids and urls after clearing waiting
     * work.
     */
    fun downloadList(cid: MutableList<String>, url: MutableList<String>, saveDir: String, downloadCallback: DownloadCallback2? = null) {
        synchronized(this) {
            log("应用调用，请求${cid} 下载列表，地址：${url}")
            pause()
            addWork(VideoListDownloadTask(cid, url, saveDir, "1", downloadCallback))

        }
    }

    /**
     * 暂停所有下载任务后，优先执行指定的下载任务。
     */
    fun downloadMp4s(array: List<DownloadWork>, task: BaseDownloadTask?) {
        // Rebuilds works with the given DownloadWork list first and every other tracked task after
        // it, then submits all of them.
        synchronized(this) {
            log("downloadMp4s 下载的视频个数为 ${array.size}")
            if (task != null) {
                works.remove(task)
            }
            pause()
            // 暂停所有任务
            val newInfos = array.filter { it.info.did == 0 }.map { it.info }
            // Ids returned by insertDownloads are assigned by position, so the i-th id goes to the
            // i-th record that had did 0.
            DownloadRepository.instance?.insertDownloads(newInfos)?.forEachIndexed { index, l ->//插入数据库 记录信息
                newInfos[index].did = l.toInt()
            }
            val workUrls = array.map { it.url }
            val work = ArrayList<BaseDownloadTask>(array)
            // Tracked tasks whose url appears in array are left out, since the new DownloadWork
            // objects take their place.
            works.filter {
                !workUrls.contains(it.url)// 找到之前的任何，除了合并视频外的所有任务。进行执行
            }.forEach {
                work.add(it)
            }
            log("downloadMp4s 继续下载的视频个数为 ${work.size} ${work.firstOrNull()?.cid}")
            works.clear()
            works.addAll(work)
            works.forEach {
                workPool.execute(it)
            }
        }

    }

    /**
     * A null dir is ignored; otherwise a DirectoryDeleteTask runs on the pool without being
     * tracked in works.
     */
    fun deleteDir(dir: String?) {
        if (dir != null)
            synchronized(this) {
                workPool.execute(DirectoryDeleteTask(dir))
            }
    }

    @RequiresPermission(permission.WRITE_EXTERNAL_STORAGE)
    fun deleteDirs(vararg dirs: String?) {
        synchronized(this) {
            dirs.forEach {
                if (it != null) {
                    workPool.execute(ExpiredFileCleaner(it))
                }
            }
        }
    }

    /**
     * Returns the finished fraction and an estimated remaining time, (-1, -1) when the cid has no
     * records and (0, 0) if anything throws.
     */
    fun getProgress(cid: String): Pair<Float, Long> {
        try {
            synchronized(this) {
                val data = DownloadRepository.instance?.findDownloadsByCids(mutableListOf(cid)) ?: emptyList()
                if (data.isNotEmpty()) {
                    val unfinishCount = data.count { it.finish == 0 }
                    // Example: 4 records with 1 unfinished gives 3 / 4 = 0.75.
                    val pro = (data.size - unfinishCount) * 1f / data.size
                    val last = data.lastOrNull { it.finish == 1 }
                    // Speed comes from the last finished record, so with none finished it is 0 and
                    // the time stays -2.
                    val speed = last?.speed ?: 0f
                    log("获取进度 count：${data.size}  unfinishCount:${unfinishCount}  pro:${pro}  speed:${speed}")
                    var time = -2L // 速度为 0 时返回 -2
                    if (speed != 0f) {

                        var size = 0L
                        data.forEach {
                            if (it.finish == 0)
                                // Each unfinished record's version string is parsed as a Long and
                                // summed as the remaining size.
                                size = size.plus(it.version.toLong())
                        }

                        // size / 1024 is Long division before dividing by the Float speed:
                        // 10485760 / 1024 = 10240, and a speed of 512 gives 20.
                        time = (size / 1024 / speed).roundToLong()
                    }

                    return Pair<Float, Long>(pro, time)
                } else {
                    return Pair<Float, Long>(-1f, -1L)
                }

            }
        } catch (e: Throwable) {
            return Pair<Float, Long>(0f, 0)
        }

    }

    /**
     * Result is cid, record count, finished count, first record's startTime and last record's
     * createTime, or zeros when there are none; this read takes no lock.
     */
    fun getCourseStatus(cid: String): Array<Any> {
        val data = DownloadRepository.instance?.findDownloadsByCids(mutableListOf(cid))
        return if (data != null && data.isNotEmpty()) {
            arrayOf(cid, data.size, data.count { it.finish == 1 }, data.first().startTime, data.last().createTime)
        } else {
            arrayOf(cid, 0, 0, 0L, 0L)
        }
    }

    /**
     * Same result shape as getCourseStatus, read through the repository's suspending finder.
     */
    suspend fun queryCourseStatus(e: String): Array<Any> {
        val data = DownloadRepository.instance?.findDownloadsByCidsSuspend(mutableListOf(e))
        if (data == null) {
            return arrayOf(e, 0, 0, 0L, 0L)
        } else {
            return if (data.isNotEmpty()) {
                arrayOf(e, data.size, data.count { it.finish == 1 }, data.first().startTime, data.last().createTime)
            } else {
                arrayOf(e, 0, 0, 0L, 0L)
            }

        }
    }

    /**
     * Empty body, so every log call discards its message.
     */
    fun log(msg: String) {
    }

    companion object {
        /**
         * The single instance is created under a lock on the first getInstance call.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DownloadManager() }
        fun getInstance() = instanceLazy.value
    }
}
