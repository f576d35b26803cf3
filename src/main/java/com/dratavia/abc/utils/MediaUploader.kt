package com.dratavia.abc.utils

import android.content.Context
import com.orhanobut.logger.Logger
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.abc.extensions.formatDate
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.module.basic.cos.CosBean
import com.dratavia.module.basic.cos.uploadFileToCos
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

// COS 上传工具
object MediaUploader {

    fun buildWavUrl(cid: String, isOnlineCourse: Boolean, groupId: Long, wx_session_id: String): String {
        val time = "$${groupId.formatDate()}$${AppSession.getDrataviaId()}$${AppSession.getDeviceId()}-${if (AppSession.isPad()) "APad" else "APhone"}-main"
        return "https://${if (isOnlineCourse) "course-phone-wavs-YOUR_APP_ID" else "course-wavs-YOUR_APP_ID"}.cos.ap-beijing.myqcloud.com/$cid/$time.wav"
    }

    private fun deleteQuietly(path: String) {
        try {
            File(path).delete()
        } catch (throwable: Throwable) {
        }
    }

    fun uploadTextInBackground(context: Context, cosPath: String?, text: String?, bucketName: String?) {
        if (cosPath == null || text == null || bucketName == null) {
            return
        }

        GlobalScope.launch {
            val file = try {
                File(StorageUtils.getCachePath(), "${System.currentTimeMillis()}.txt").apply {
                    createNewFile()
                    writeText(text)
                }
            } catch (throwable: Throwable) {
                null
            }

            file?.let { this.uploadFileToCos(CosBean(bucketName, cosPath, it.absolutePath)) }
        }
    }

    fun uploadReplayFile(context: Context, cid: String, sessionId: Long, name: String, filePath: String, type: String) {
        val path = "${AppSession.getDeviceType()}/$cid/${AppSession.getDrataviaId()}/${sessionId / 1000}/$type/$name"
        GlobalScope.uploadFileToCos(CosBean("courses-replay-YOUR_APP_ID", path, filePath, {
            deleteQuietly(filePath)
        }))
    }

    fun buildM3u8Url(index: Int, cid: String, sessionId: Long): String {
        return "https://courses-replay-YOUR_APP_ID.cos.ap-beijing.myqcloud.com/${AppSession.getDeviceType()}/$cid/${AppSession.getDrataviaId()}/${sessionId / 1000}/video/${index - 1}.m3u8"
    }

    fun uploadXlogFile(context: Context, filePath: File, className: Long) {
        GlobalScope.uploadFileToCos(CosBean("course-xlog-YOUR_APP_ID", "Android/${filePath.name}", filePath.absolutePath, {
            deleteQuietly(filePath.absolutePath)
            AppSettings.api.markInstructionFinished(className)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ }, { })
        }))
    }

    fun uploadAnswerRecord(wavPath: String, score: Float, content: String, backAnswer: String, wx_session_id: String, context: Context, cidd: String, isHopeCourse: Boolean, isOnlineCourse: Boolean, groupId: Long, isNewWork: Boolean = false, extraContent: String? = "") {
        try {
            Logger.i(content)
            val cid = if (cidd.isEmpty()) "0_0_0" else cidd
            val txtContent = if (isNewWork) {
                "format1.0:$content$$$$backAnswer$$$$extraContent"
            } else {

                val bookItem = content.split("||")
                "${bookItem[0]}$$$$backAnswer$$$$score$$$${bookItem[1]}"
            }
            val time = "$${groupId.formatDate()}$${AppSession.getDrataviaId()}$${AppSession.getDeviceId()}-${if (AppSession.isPad()) "APad" else "APhone"}-${if (isHopeCourse) "main" else "home"}"
            val cachePath = StorageUtils.getCachePath()
            val fileName = "${System.currentTimeMillis()}.txt"
            val fileBody = File(cachePath, fileName)
            fileBody.createNewFile()
            fileBody.writeText(txtContent)
            val bucketName = if (isOnlineCourse) "course-phone-wavs-YOUR_APP_ID" else "course-wavs-YOUR_APP_ID"
            GlobalScope.uploadFileToCos(CosBean(bucketName, "$cid/$time.txt", fileBody.absolutePath),
                    CosBean(bucketName, "$cid/$time.wav", wavPath))
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    fun uploadFile(cosPath: String?, srcPath: String, bucketName: String?) {
        GlobalScope.uploadFileToCos(CosBean(bucketName, cosPath, srcPath))
    }

    fun uploadM3u8Playlist(cosPath: String, filePath: String, duration: Long) {

        try {

            val name = "${File(filePath).let {
                        it.name
                    }}.m3u8"

            val m3u8File = File(StorageUtils.getCourseVideoPath(), name)

            var output = "#EXTM3U\n"
            output += "#EXT-X-PLAYLIST-TYPE:VOD\n"
            val totalDuration = duration / 1000f
            val maxSegDuration = totalDuration.toInt()
            output += "#EXT-X-TARGETDURATION:${maxSegDuration + 10}\n"
            output += "#EXT-X-VERSION:3\n"
            output += "#EXT-X-MEDIA-SEQUENCE:0\n"
            output += "#EXT-X-ALLOW-CACHE:YES\n"
            val duDuration = String.format("%.1f", totalDuration)
            val netPath = cosPath
            output += "#EXTINF:${duDuration}\n"
            output += "https://courses-replay-YOUR_APP_ID.cos.ap-beijing.myqcloud.com/$netPath.ts\n"
            output += "#EXT-X-ENDLIST"
            m3u8File.createNewFile()
            m3u8File.writeText(output)

            GlobalScope.uploadFileToCos(CosBean("courses-replay-YOUR_APP_ID", "$cosPath.ts", filePath, {
                deleteQuietly(filePath)
            }), CosBean("courses-replay-YOUR_APP_ID", "$cosPath.m3u8", m3u8File.absolutePath, {
                deleteQuietly(m3u8File.absolutePath)
            }))
        } catch (throwable: Throwable) {
            "视频m3u8文件上传失败：${throwable.localizedMessage}".writeErrorToLog("VIDEO")
        }
    }
}
