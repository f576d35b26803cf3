/*
 * Uploads one local file to an object storage bucket, retrying on failure and reporting the
 * outcome through callbacks and a monitoring event. Each call to upload makes one attempt: it
 * raises retryCount, waits, fetches temporary credentials, builds a storage service and starts the
 * transfer. Any failure records the error in report and calls upload again. After five failed
 * attempts, or at once when bucketName or cosPath is missing, it registers the bean with
 * CosBeanRegistry, calls error, sends report and resets retryCount to 0.
 */
package com.dratavia.module.basic.cos

import com.google.gson.JsonObject
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.extensions.writeInfoToLog
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.application.BaseApplication
import com.tencent.cos.xml.ktx.cosBucket
import com.tencent.cos.xml.ktx.cosObject
import com.tencent.cos.xml.ktx.cosService
import com.tencent.cos.xml.transfer.TransferState
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * As a data class, equality and hashing use only the five constructor values, not retryCount, job
 * or report.
 */
data class CosBean(
    val bucketName: String?,
    val cosPath: String?,
    val filePath: String,
    val success: (() -> Unit)? = null,
    val error: ((CosBean) -> Unit)? = null,
) {
    /**
     * Counts the attempts in the current run; 0 means idle or given up.
     */
    var retryCount = 0
    var job: Job? = null
    /**
     * Holds one error_N entry per failed attempt, keyed by the attempt number, and is sent whole
     * when the run gives up; nothing here clears it.
     */
    val report: JsonObject = JsonObject().also {
        it.addProperty("error_type", "COS_UPLOAD")
    }

    suspend fun upload() {
        // coroutineScope returns only after the launched attempt and every nested retry have
        // finished, so job is assigned after the whole chain.
        job = coroutineScope {
            launch {
                retryCount++
                val file = File(filePath)
                runCatching {
                    if (bucketName.isNullOrEmpty() || cosPath.isNullOrEmpty()) {
                        report.addProperty("error_${1}", "bucketName or cosPath is null or empty")
                        // Sends the first attempt straight into the give-up branch below.
                        retryCount = 6
                    }
                    // Trace: attempts 1 to 5 wait 1, 2, 3, 4 and 5 seconds before starting. The
                    // sixth call finds retryCount 6 and gives up, so at most five uploads run
                    // after 15 seconds of waiting in all.
                    if (retryCount > 5) {
                        job = null
                        CosBeanRegistry.register(this@CosBean)
                        error?.invoke(this@CosBean)
                        EventTracker.basicApiService.pbMonitor(
                            "COS_UPLOAD_ERROR",
                            productID = "",
                            cid = "",
                            body = report
                        )
                        retryCount = 0
                        return@launch
                    } else {
                        // 按重试次数递增等待时间
                        delay(retryCount* 1000L)
                    }
                }
                // Ends the attempt if the give-up block threw before it reset retryCount to 0.
                if (retryCount > 5) return@launch
                runCatching {
                    if (!file.exists()) {
                        throw IllegalStateException("上传文件不存在：$filePath")
                    }
                    // Its result supplies the temporary credentials used below; a missing file
                    // throws first, so no credentials are fetched.
                    EventTracker.basicApiService.getSecret()
                }.onSuccess {
                    val cosService = cosService(BaseApplication.context) {
                        configuration {
                            setRegion("ap-beijing") // 储存桶地域
                            isHttps(true) // 使用 HTTPS 请求
                            setDebuggable(AppSession.isDebug()) // 开启调试日志
                        }
                        credentialProvider {
                            lifecycleCredentialProvider {
                                SessionQCloudCredentials(
                                    it.data.credentials.tmpSecretId,
                                    it.data.credentials.tmpSecretKey,
                                    it.data.credentials.sessionToken,
                                    it.startDateTime,
                                    it.data.expiredTime
                                )
                            }
                        }
                    }

                    runCatching {
                        val transferState: (TransferState) -> Unit = { state ->
                            run {
                                when (state) {
                                   TransferState.COMPLETED->{
                                       // Only COMPLETED triggers unregistering and success; other
                                       // states are ignored.
                                       CosBeanRegistry.unregister(this@CosBean)
                                       success?.invoke()
                                       "Cos 文件上传成功，cosPath:${cosPath} srcPath:${filePath} retryCount:${retryCount}".writeInfoToLog(
                                           tag = "COS_UPLOAD"
                                       )
                                   }
                                    else -> {}
                                }
                            }
                        }
                        // 发送请求
                        cosObject {
                            bucket = cosBucket {
                                service = cosService // 对象存储服务实例
                                name = bucketName
                            }
                            key = cosPath
                        }.upload(
                            file,
                            listener = transferState,
                        )
                    }.onFailure { exception ->
                        // 发生错误
                        "Cos 文件上传失败，cosPath:${cosPath} srcPath:${filePath} retryCount:${retryCount} errorInfo:${exception.localizedMessage}".let {
                            report.addProperty("error_${retryCount}", it)
                            it.writeErrorToLog("COS_UPLOAD")
                        }
                        // Retries by recursion: the nested call raises retryCount and waits longer
                        // before its own attempt.
                        upload()
                    }
                }.onFailure {
                    "Cos 文件上传失败，获取临时授权失败 retryCount:${retryCount} errorInfo:${it.localizedMessage}".let {
                        report.addProperty("error_${retryCount}", it)
                        it.writeErrorToLog("COS_UPLOAD")
                    }
                    // A missing file and a credential failure take the same retry path as a failed
                    // upload.
                    upload()
                }
            }
            // A run that gave up has reset retryCount to 0 and cleared job, so job stays null.
        }.takeIf { retryCount != 0 }
    }
}
