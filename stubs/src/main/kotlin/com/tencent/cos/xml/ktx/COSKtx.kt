// Stands in for the Tencent COS Kotlin extensions (com.tencent.cos.xml.ktx): the cosService / cosBucket / cosObject builders, and an upload that PUTs the file to https://<bucket>.cos.<region>.myqcloud.com/<key>.
package com.tencent.cos.xml.ktx

import android.content.Context
import android.util.Log
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.transfer.TransferState
import com.tencent.qcloud.core.auth.SessionQCloudCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.io.IOException

private val httpClient = OkHttpClient()

class COSService(
    val context: Context,
    val config: CosXmlServiceConfig,
    val credentials: (() -> SessionQCloudCredentials)?
)

class COSServiceBuilder(private val context: Context) {
    private val config = CosXmlServiceConfig.Builder()
    private var credentials: (() -> SessionQCloudCredentials)? = null

    fun configuration(init: CosXmlServiceConfig.Builder.() -> Unit) {
        config.init()
    }

    fun credentialProvider(init: COSCredentialProviderBuilder.() -> Unit) {
        credentials = COSCredentialProviderBuilder().apply(init).provider
    }

    internal fun build() = COSService(context, config.builder(), credentials)
}

class COSCredentialProviderBuilder {
    internal var provider: (() -> SessionQCloudCredentials)? = null

    fun lifecycleCredentialProvider(provider: () -> SessionQCloudCredentials) {
        this.provider = provider
    }
}

fun cosService(context: Context, init: COSServiceBuilder.() -> Unit): COSService =
    COSServiceBuilder(context).apply(init).build()

class COSBucket {
    var service: COSService? = null
    var name: String? = null
}

fun cosBucket(init: COSBucket.() -> Unit): COSBucket = COSBucket().apply(init)

class COSObject {
    var bucket: COSBucket? = null
    var key: String? = null

    /** Uploads [localFile] in one PUT; reports COMPLETED on a 2xx answer, otherwise FAILED and throws. */
    suspend fun upload(localFile: File, listener: ((TransferState) -> Unit)? = null) {
        val service = bucket?.service ?: throw IllegalStateException("cosBucket has no service")
        val scheme = if (service.config.isHttps) "https" else "http"
        val url = "$scheme://${bucket?.name}.cos.${service.config.region}.myqcloud.com/${key?.removePrefix("/")}"
        val builder = Request.Builder().url(url)
            .put(RequestBody.create(MediaType.parse("application/octet-stream"), localFile))
        // Only the session token header is sent, and secretId and secretKey go unused, so no
        // Authorization signature is made, whereas the COS SDK signs each request with the session
        // keys.
        service.credentials?.invoke()?.let { builder.header("x-cos-security-token", it.token) }
        listener?.invoke(TransferState.IN_PROGRESS)
        val code = try {
            withContext(Dispatchers.IO) {
                httpClient.newCall(builder.build()).execute().use { it.code() }
            }
        } catch (e: IOException) {
            listener?.invoke(TransferState.FAILED)
            throw e
        }
        if (service.config.isDebuggable) Log.d("COS", "PUT $url -> $code")
        if (code !in 200..299) {
            listener?.invoke(TransferState.FAILED)
            throw IOException("COS upload of $url failed: HTTP $code")
        }
        listener?.invoke(TransferState.COMPLETED)
    }
}

fun cosObject(init: COSObject.() -> Unit): COSObject = COSObject().apply(init)
