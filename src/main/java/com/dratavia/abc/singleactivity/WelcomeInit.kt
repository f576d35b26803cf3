/*
 * Runs a one-time chain of startup jobs on a background coroutine as soon as the object is built.
 * The jobs are: fetch a template and carry out its log-upload instructions, log device facts,
 * clean download and cache folders, ship daily xlog files not yet sent, report crash records
 * cached earlier, and ping the keep-alive API. Each job is awaited before the next starts, so they
 * run strictly in order. Progress is kept across launches in the preference keys "xlog_last" and
 * "keeplive", and in the repository's "crash" cache entries.
 */
package com.dratavia.abc.singleactivity

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.lifecycle.LifecycleObserver
import com.google.gson.JsonObject
import com.log.printer.Logger
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.abc.bean.InstructionInfo
import com.dratavia.abc.bean.InstructionInfoDetail
import com.dratavia.abc.extensions.deleteDirectory
import com.dratavia.abc.extensions.formatDate
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.extensions.writeInfoToLog
import com.dratavia.abc.utils.CatonMonitor
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.MediaUploader
import com.dratavia.abc.utils.NetworkUtils
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.libdownload.DownloadManager
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.cos.CosBean
import com.dratavia.module.basic.cos.uploadFileToCos
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.packer.core.FilePacker
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * The constructor alone starts all the work; the given Context serves the permission check,
 * display metrics, network type and the xlog upload.
 */
class WelcomeInit(val activity: Context) : LifecycleObserver {

    init {
        // Work starts on construction and runs in GlobalScope, so it keeps going after the caller
        // is gone.
        GlobalScope.launch {
            try {
                // Each async below is awaited at once, so the steps run in sequence. A throw that
                // escapes one step fails this whole scope, skips the later steps and lands in the
                // outer catch.
                coroutineScope {
                    async {

                        // Template failures are swallowed here so the later steps still run.
                        try {
                            //上传日志设置
                            val t = AppSettings.api.getTemplateInfoSuspend("88")

                            // The template is stored and its instructions used only when the
                            // response code is 200.
                            if (t.code == 200) {

                                AppSettings.currentTemplate = t

                                if (t.special_instructions.isNotEmpty()) {
                                    for (ss in t.special_instructions) {
                                        // Each entry is a JSON string parsed into an
                                        // InstructionInfo. Only the "uploadLog" type is acted on;
                                        // other types are ignored.
                                        val ins = AppSession.getGson().fromJson(ss, InstructionInfo::class.java)
                                        when (ins.type) {
                                            "uploadLog" -> {
                                                //上传日志

                                                try {
                                                    // Each instruction has its own try, so one failed
                                                    // upload does not stop the rest.
                                                    zipAndUploadXlogs(ins.detail, ins.id)
                                                } catch (e: Throwable) {
                                                    e.printStackTrace()
                                                    "上传日志发生错误：${e.message}".writeErrorToLog("LOGUPLOAD")
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }.await()

                    async {
                        //信息埋点
                        JsonHelper()
                                //手机型号
                                .put("MANUFACTURER", Build.MANUFACTURER)
                                .put("BRAND", Build.BRAND)
                                .put("MODEL", Build.MODEL)
                                .put("DEVICE", Build.DEVICE)
                                //系统版本
                                .put("RELEASE", Build.VERSION.RELEASE)
                                .put("SDK_INT", Build.VERSION.SDK_INT)
                                //应用信息
                                .put("APP_VERSION_NAME", "3.4.4")
                                .put("APP_VERSION_CODE", 88)
                                .put("APPLICATION_ID", "com.dratavia.abc.huawei")
                                .put("APP_BUILD_TYPE", "release")
                                .put("APP_DEBUG", false)
                                //屏幕信息
                                .put("Phone_density", activity.resources.displayMetrics.density)
                                .put("Phone_widthPixels", activity.resources.displayMetrics.widthPixels)
                                .put("Phone_heightPixels", activity.resources.displayMetrics.heightPixels)
                                .toJsonString().writeInfoToLog("PHONE_INFO")

                        // Without storage permission, the download resume and folder cleanup below
                        // are skipped entirely.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                            // The saved course ids are a JSON string array; a null parse result
                            // becomes an empty array.
                            val cids = AppSession.getGson().fromJson(PreferenceHelper.getString("download_cids"), Array<String>::class.java) ?: arrayOf<String>()
                            Logger.debug(AppSession.getGson().toJson(cids))

                            // A null course path is passed as an empty string.
                            DownloadManager.getInstance().downloadCourse(StorageUtils.getCoursePath() ?: "", cids)
                            StorageUtils.getVideoPath()?.apply {
                                StorageUtils.deleteRecursively(this)
                            }
                            DownloadManager.getInstance().deleteDirs(StorageUtils.getCachePath(), StorageUtils.getAudioPath())
                        }

                        try {
                            File(StorageUtils.getAsrCachePath()).deleteDirectory()
                            File(StorageUtils.getInternalCachePath()).delete()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }

                        // The crash reporter user id is set only when a non-empty id exists.
                        if (AppSession.getDrataviaId().isNotEmpty()) {
                            CrashReport.setUserId(AppSession.getDrataviaId())
                        }

                        //日志上报
                        //文件日志按日期命名，用昨天的日期和上次记录的日期相减，得到间隔天数
                        var xlogLastTime = PreferenceHelper.getString("xlog_last")
                        // With no saved date, a fixed default start date is used, so the first run
                        // scans every day from then up to yesterday.
                        if (xlogLastTime.isEmpty()) xlogLastTime = "20191101"

                        val logTimeFormat = SimpleDateFormat("yyyyMMdd", Locale.CHINESE)
                        val xlogt = Calendar.getInstance()
                        // The parsed date sits at midnight, while the calendar below keeps the
                        // current time of day.
                        xlogt.time = logTimeFormat.parse(xlogLastTime)

                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = System.currentTimeMillis()
                        calendar.add(Calendar.DAY_OF_MONTH, -1)

                        // Integer division drops the part-day left from the time of day. For
                        // example, if the saved date is three days before today, yesterday minus
                        // it is two days plus the hours since midnight, which gives 2. A result of
                        // 0 or less means yesterday has already been covered.
                        val day = (calendar.timeInMillis - xlogt.timeInMillis) / (24L * 60L * 60L * 1000L)

                        Logger.debug("需要上报日志：$day")

                        if (day > 0) {
                            val listFile = mutableListOf<File>()
                            val fileNames = arrayOf("DrataviaAbc", "com.dratavia.abc", "com.dratavia.abc:course")
                            // The loop moves the calendar forward one day per pass, so it checks
                            // each day after the saved date up to yesterday. For each day it tries
                            // each of the three file-name prefixes.
                            for (i in 1..day) {
                                xlogt.add(Calendar.DAY_OF_MONTH, 1)
                                // After the loop this holds yesterday's date, which is the value
                                // saved below.
                                xlogLastTime = logTimeFormat.format(xlogt.time)
                                for (fileName in fileNames) {
                                    val file = File(StorageUtils.getXlogPath(), "${fileName}_$xlogLastTime.xlog")
                                    if (file.exists()) {
                                        listFile.add(file)
                                    }
                                }
                            }

                            //上传文件
                            val date = System.currentTimeMillis().formatDate()
                            // Each object key joins the upload date, user id, device class and
                            // file name with '$' separators.
                            val cosBeans = listFile.map {
                                CosBean(
                                        "course-xlog-YOUR_APP_ID",
                                        "app_daily/\$$date\$${AppSession.getDrataviaId()}\$${if (AppSession.isPad()) "APad" else "APhone"}\$${it.name}",
                                        it.absolutePath
                                )
                            }
                            // The saved date moves forward only after the upload returns. If the
                            // upload throws, nothing is saved and the same days are scanned again
                            // on the next launch.
                            uploadFileToCos(cosBeans)
                            PreferenceHelper.putString("xlog_last", xlogLastTime)
                        }
                    }.await()

                    //拉取缓存的崩溃信息并上报
                    async {
                        try {
                            // A missing repository or a null crash list ends this step quietly.
                            val repo = DownloadRepository.instance ?: return@async
                            val list = repo.findCachesByType("crash") ?: return@async
                            // Each cached value is parsed as a JSON object and sent as-is in the
                            // request body.
                            val crashList = list.map {
                                AppSession.getGson().fromJson(it.value, JsonObject::class.java)
                            }

                            if (crashList.isNotEmpty()) {
                                //存在待提交数据
                                EventTracker.basicApiService
                                        .pbMonitor(
                                                "app_crash",
                                                System.currentTimeMillis().formatDate() ?: "",
                                                NetworkUtils.getNetworkType(activity),
                                                if (AppSession.isPad()) "APad" else "Aphone",
                                                "${Build.BRAND}-${Build.MODEL}",
                                                "${Build.VERSION.RELEASE}",
                                                "course_main",
                                                CatonMonitor.pageName,
                                                body = crashList
                                        )

                                // The cache is cleared only after a successful send, so a failed
                                // send keeps the records for the next launch.
                                DownloadRepository.instance?.deleteCacheByType("crash")
                            }
                        } catch (e: Throwable) {
                            if (e is HttpException) {
                                // A 405 response also clears the cache; other HTTP errors keep it.
                                if (e.code() == 405) {
                                    //返回 405 时清理缓存
                                    DownloadRepository.instance?.deleteCacheByType("crash")
                                }
                            }

                            e.printStackTrace()
                        }
                    }.await()

                    //保活：已登录且距上次保活超过 7 天
                    if (AppSession.isLogin() && (System.currentTimeMillis() - PreferenceHelper.getLong("keeplive")) > 1000 * 60 * 60 * 24 * 7) {
                        async {
                            try {
                                val resp = AppSettings.api.keepAlive()
                                when (resp.code) {
                                    // On 200 the current time is saved, which restarts the
                                    // seven-day wait.
                                    200 -> {
                                        //记录本次保活时间
                                        resp.data
                                        PreferenceHelper.putLong("keeplive", System.currentTimeMillis())
                                        true
                                    }
                                    // On 499 the session is marked logged out and the index is set
                                    // back to 0; the timestamp is left unchanged.
                                    499 -> {
                                        if (AppSession.isLogin()) {
                                            AppSession.setLogin(false)
                                            BasicState.currentIndex.postValue(0)
                                        }
                                        false
                                    }
                                    else -> {
                                        // Any other code throws. The empty catch below swallows
                                        // it, so no timestamp is saved and the ping is tried again
                                        // on the next launch.
                                        throw BasicException(resp.msg ?: "服务器异常")
                                    }
                                }
                            } catch (e: Throwable) {
                            }
                        }.await()
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Packs up to ins.days daily "DrataviaAbc" logs, starting at startDay. With days = 3 it checks
     * startDay and the next two days. Days with no file are skipped, and nothing is packed or
     * uploaded if none exist.
     */
    private fun zipAndUploadXlogs(ins: InstructionInfoDetail, id: Long) {

        // The date pattern must match the date part of the xlog file names built below.
        val logTimeFormat = SimpleDateFormat("yyyyMMdd")
        val startDay = logTimeFormat.parse(ins.startDay)
        val xlogt = Calendar.getInstance()
        xlogt.time = startDay
        // The calendar steps back one day because the loop adds a day before each check. This
        // makes the first file checked the one for startDay itself.
        xlogt.add(Calendar.DAY_OF_MONTH, -1)

        val listFile = mutableListOf<File>()
        // With days at 0 or less the loop does not run, and the empty list leads to the else
        // branch.
        for (i in 0 until ins.days) {
            xlogt.add(Calendar.DAY_OF_MONTH, 1)
            val endTime = logTimeFormat.format(xlogt.time)

            val file = File(StorageUtils.getXlogPath(), "DrataviaAbc_$endTime.xlog")
            if (file.exists()) {
                listFile.add(file)
            }
            println(file.absolutePath)
        }
        if (listFile.isNotEmpty()) {
            // The canonical log folder is the base that the archive path must stay under.
            val logDir = File(StorageUtils.getXlogPath(), "").canonicalFile
            val zipSrcFIle = File(StorageUtils.getXlogPath(), ins.logName)
            // The check resolves logName and rejects any name that lands outside the xlog folder,
            // such as one containing "..". The error thrown is caught by the caller's
            // per-instruction catch.
            if (!zipSrcFIle.canonicalPath.startsWith(logDir.path + File.separator)) {
                throw IllegalArgumentException("invalid log name: ${ins.logName}")
            }
            // The found files are packed into an archive at the checked path. The archive is then
            // uploaded together with the instruction id.
            FilePacker(zipSrcFIle).pack(listFile)
            println("success")
            MediaUploader.uploadXlogFile(activity, zipSrcFIle, id)
        } else {
            // Only a console line is printed when no file matched; nothing is uploaded.
            println("error")
        }
    }
}
