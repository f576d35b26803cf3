/*
 * Runs as a Runnable that prunes downloaded course data under coursePath in four passes. First it
 * drops zip courses not in needLeaveCids, except the first one. Then it removes stray entries in
 * coursePath, then teacher files that no record keeps. Last, it drops records whose file is gone.
 * Every pass goes through DownloadRepository.instance, and a null instance skips that pass. The
 * passes must run in this order, since later passes read the records the earlier ones left.
 */
package com.dratavia.libdownload

import java.io.File

class CourseCleanTask(
    private val coursePath: String,
    private val needLeaveCids: Array<String>,
) : Runnable {
    override fun run() {
        // Any exception ends the remaining passes and is only printed.
        runCatching {
            DownloadRepository.instance?.findDownloadsByType("zip")
                ?.filter {
                    !needLeaveCids.contains(it.cid)
                }?.let { delFiles ->
                    DownloadLogger.log("删除目录：$delFiles")
                    // 保留第 1 门课程，删除其它课程
                    if (delFiles.size > 1) {
                        // Keeps the first non-retained zip record in the returned list; with three
                        // such records, the last two are removed.
                        delFiles.drop(1).forEach {
                            // 删除已下载完成的文件
                            DownloadRepository.instance?.findDownloadsByCids(listOf(it.cid))?.forEach { info ->
                                if (info.finish == 1) {
                                    File(info.localPath).delete()
                                }
                                DownloadLogger.log("删除文件：${info.cid} ${info.localPath}")
                            }
                            // The course folder is named by the cid and sits beside the zip, so a
                            // localPath of /c/abc.zip with cid abc gives /c/abc.
                            val dirPath = File(File(it.localPath).parent, it.cid).absolutePath
                            deleteDirectory(dirPath)
                            DownloadLogger.log("删除目录：${it.cid} ${it.localPath}")
                            DownloadRepository.instance?.deleteDownloadByCid(it.cid)
                        }
                    }
                }
            // 其余的课程根据最后修改时间来扫描
            val cids = DownloadRepository.instance?.findDownloadsByType("zip")?.map { it.cid } ?: listOf()
            DownloadLogger.log("保存的资源学习内容：$cids ${needLeaveCids.toList()}")
            // Three days, which is 259,200,000 ms.
            val dayMils = 3 * 24 * 60 * 60 * 1000L
            // 早于该时间修改的文件会被删除
            val expireTime = System.currentTimeMillis() - dayMils
            File(coursePath).listFiles()!!
                .filter { !cids.contains(it.name) }
                .filter { it.name != "teacher" }
                .forEach {
                    DownloadLogger.log("删除没有用的目录或文件：${it.name}")
                    // Directories here are removed whatever their age; plain files only when they
                    // are older than expireTime.
                    if (it.isDirectory) {
                        deleteDirectory(it.absolutePath)
                    } else if (it.lastModified() < expireTime) {
                        it.delete()
                    }
                }

            // 清理老师文件夹里面多余的文件，按 local_path 来判断
            val cardIds = mutableListOf<String>().apply {
                // Records of both the retained and the still-listed zip courses decide which
                // teacher files survive.
                this += needLeaveCids
                this += cids
            }
            val pathsForRemain = DownloadRepository.instance?.findDownloadsByCids(cardIds)?.map { it.localPath } ?: listOf()
            // Matches by exact absolute path string, so a file survives only if some kept record
            // stores that same path.
            File(coursePath, "teacher").listFiles()?.filter { !pathsForRemain.contains(it.absolutePath) }?.forEach {
                DownloadRepository.instance?.deleteDownloadByPath(it.absolutePath)
                it.delete()
            }

            // 清理 download_info 表内无效的内容
            DownloadRepository.instance?.getAllDownloads()?.filter { !File(it.localPath).exists() }?.forEach {
                DownloadRepository.instance?.deleteDownload(it)
            }
        }.onFailure {
            it.printStackTrace()
        }

    }

    /**
     * 删除目录及目录下的文件
     * @param dir 要删除的目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private fun deleteDirectory(dir: String): Boolean {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        var dir = dir
        if (!dir.endsWith(File.separator)) dir += File.separator
        val dirFile = File(dir)
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory) {
            return false
        }
        // 删除文件夹中的所有文件包括子目录
        val files = dirFile.listFiles()
        if (files != null) {
            for (file in files) {
                // 删除子文件
                if (file.isFile) {
                    file.delete()
                } else if (file.isDirectory) {
                    // 删除子目录
                    deleteDirectory(file.absolutePath)
                }
            }
        }

        // 删除当前目录
        return dirFile.delete()
    }
}
