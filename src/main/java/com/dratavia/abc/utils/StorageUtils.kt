/*
 * Builds and creates the app's working directories, placing each named subdirectory under the
 * app's external files directory when external storage is mounted and under the internal cache
 * directory otherwise. Every directory getter goes through resolveDirPath, which appends the name
 * and a trailing separator and returns null if the directory cannot be made. The remaining helpers
 * measure free space, read total memory from /proc/meminfo, sum folder sizes and delete directory
 * trees. Directory paths are returned as strings ending in a separator.
 */
package com.dratavia.abc.utils

import android.os.Environment
import android.os.StatFs
import com.dratavia.module.basic.application.BaseApplication
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

/**
 * 文件相关工具类
 */
object StorageUtils {
    //app目录名
    private const val appDirName = "DrataviaAbc"
    //download目录名
    private var downloadDirName = "download"
    //缓存目录名
    private var cacheDirName = "cache"
    //图标
    private const val iconDirName = "icon"
    //课程包目录
    private var courseDirName = "course"
    // 音频目录
    private var audioDirName = "audio"
    // 课程视频目录
    private var courseVideoDirName = "course_v"
    // 视频目录
    private var videoDirName = "video"

    private var jsonDirName = "json"

    private const val speechRootName = "SogoSpeech"

    //xlog目录
    private var xlogDirName = "xlog"

    private var tmpDirName = "tmp"

    fun isSdCardMounted() = (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())

    /**下载路径*/
    fun getDownloadPath() = resolveDirPath(downloadDirName)

    /**缓存路径*/
    fun getCachePath() = resolveDirPath(cacheDirName)

    /**课程包路径*/
    fun getCoursePath() = resolveDirPath(courseDirName)
    
    fun getJsonPath() = resolveDirPath(jsonDirName)

    fun getAudioPath() = resolveDirPath(audioDirName)

    fun getCourseVideoPath() = resolveDirPath(courseVideoDirName)

    fun getVideoPath() = resolveDirPath(videoDirName)
    
    fun getTmpPath() = resolveDirPath(tmpDirName)
    
    /**
     * name may contain separators; mkdirs in ensureDirExists creates every missing level, as in
     * "course/1_1_1/".
     */
    fun getCourseSubPath(name: String) = resolveDirPath("$courseDirName/$name")

    fun getXlogPath() = resolveDirPath(xlogDirName)

    /**外部存储中的app文件目录路径*/
    fun getExternalFilesPath() = StringBuilder().append(BaseApplication.context.getExternalFilesDir(null)?.absolutePath)
            .append(File.separator)
            .toString()

    /**
     * Both cache paths end with a separator so callers can append file names directly, and both
     * are null when the application context is null.
     */
    fun getInternalCachePath() = BaseApplication.context.applicationContext?.cacheDir?.let {
        "${it.absolutePath}/"
    }
    /* 语音识别临时文件目录 */
    fun getAsrCachePath() = BaseApplication.context.applicationContext?.cacheDir?.let {
        "${it.absolutePath}/asr/"
    }

    /**有sd卡则在外部存储中生成目录，没有则在内部缓存中生成*/
    fun resolveDirPath(name: String): String? {
        return StringBuilder().apply {
            // The mount state is checked on each call, so the same name can resolve to different
            // roots at different times.
            if (isSdCardMounted()) {
                append(getExternalFilesPath())
            } else {
                append(getInternalCachePath())
            }
        }.append(name).append(File.separator).toString().takeIf { ensureDirExists(it) }
    }

    /**
     * 保证指定文件夹已经存在，并且妥当
     */
    fun ensureDirExists(dirPath: String): Boolean {
        val dir = File(dirPath)
        // mkdirs also creates missing parents; false means the path exists as a non-directory or
        // could not be created, which makes resolveDirPath return null.
        return (dir.exists() && dir.isDirectory) || dir.mkdirs()
    }

    /**
     * 判断磁盘空间是否足够
     */
    fun hasEnoughSpace(): Boolean = runCatching {
        // As a side effect this creates the course/1_1_1 directory. Available bytes are divided by
        // 1000 twice, so a result above 1000 means more than about 1 GB is free; any exception
        // yields false.
        val tmpSize = StatFs(getCourseSubPath("1_1_1")).availableBytes / 1000 / 1000
        tmpSize > 1000
    }.getOrDefault(false)

    /**
     * 递归删除给定目录
     */
    fun deleteRecursively(filePath: String): Boolean {
        val filePath = if (!filePath.endsWith(File.separator)) filePath + File.separator else filePath
        val dirFile = File(filePath)
        return when {
            // Returns false for a missing path or a plain file; otherwise the result is only
            // whether the directory itself was finally deleted.
            !(dirFile.exists() && dirFile.isDirectory) -> false
            else -> {
                dirFile.listFiles()?.forEach { file ->
                    when {
                        // Failed child deletions are not reported here; they show up only as
                        // dirFile.delete() returning false for a directory that is still
                        // non-empty.
                        file.isFile -> file.delete()
                        file.isDirectory -> deleteRecursively(file.absolutePath);
                        else -> {
                            //do nothing
                        }
                    }
                }
                dirFile.delete()
            }
        }
    }

    /*
     * 读取系统总内存
     */
    fun getTotalMemory(): Float {
        // 系统内存信息文件
        val file = "/proc/meminfo"
        val memInfo: String

        var bis: BufferedReader? = null
        try {
            val fr = FileReader(file)
            bis = BufferedReader(fr, 8192)
            // 读取meminfo第一行，系统总内存
            memInfo = bis.readLine()
            //解析字符串，剔除非法字符
            val sb = StringBuffer()
            // Only the digits of the first line are kept, so "MemTotal: 3915260 kB" gives 3915260
            // and a return of 3915.26; any read or parse error returns 0.
            memInfo.toCharArray().forEach {
                if (it in '0'..'9')
                    sb.append(it)
            }
            return (sb.toString().toInt() / 1000f)
        } catch (e: Exception) {
            e.printStackTrace()
            return 0f
        } finally {
            try {
                bis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 剩余空间是否足够写入指定大小
     * @param size 大小 MB
     */
    fun hasSpaceFor(size: Long): Boolean {
        if(File(getExternalFilesPath()).exists()){
            val sf = StatFs(getExternalFilesPath())
            // size is in MB, and the check needs strictly more free bytes than size times 1024 *
            // 1024. When the external files path does not exist the method returns true without
            // checking.
            return (sf!!.availableBytes - 1024 * 1024 * size > 0)
        }
         return true
    }

    /**
     * 获取目录大小
     */
    fun getFolderSize(f: File): Long {
        var size: Long = 0
        try {
            if(!f.exists()) return 0L
            val fileList = f.listFiles()
             // listFiles gives null for a plain file, so a file argument throws inside the try,
             // the exception is printed, and the method returns 0.
             fileList.forEach {
                if(it.isDirectory){
                    // Subdirectories add their own recursive totals, so only file lengths are
                    // counted.
                    size = size + getFolderSize(it)
                }else{
                    size += it.length()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return size
    }

}
