/*
 * Collects String, Long and Throwable extension helpers: xlog logging, MD5 hashing, printing and
 * toasts shown only in debug mode, a toast with a custom layout, splitting a millisecond duration
 * into day, hour, minute and second parts, and caching remote images. downloadImage names the
 * cached file after the MD5 of the URL, streams the body into a temporary file and then renames
 * it. loadBitmap decodes from the path that downloadImage returns.
 */
@file:JvmName("CommonKt")

package com.dratavia.abc.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import com.blankj.utilcode.util.EncryptUtils
import com.dovar.dtoast.DToast
import com.dratavia.core.AppSession
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.R
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.loadNormal
import com.tencent.mars.xlog.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * 向txt中写入信息
 * tag 标题，例如 类名 方法名等
 */
fun String.writeInfoToLog(tag: String = "HOMECLASS") {
    Log.i(tag, this)
}

/**
 * 向txt中写入错误信息
 * tag 标题，例如 类名 方法名等
 */
fun String.writeErrorToLog(tag: String) {
    Log.e(tag, this)
}

/**
 * 转换成md5
 */
fun String.md5(): String = EncryptUtils.encryptMD5ToString(this).toLowerCase()

/**
 * 只有在调试模式时打印
 */
fun String.print(tag: String) {
    // Output happens only while AppSession reports debug mode.
    if (AppSession.isDebug())
        println("$tag $this")
}

/**
 * 弹出toast
 */
fun String.toast() {
    BaseApplication.context.toast(this)
}
/**
 * 只有在调试模式时弹toast
 */
fun String.toastDebug() {
    if (AppSession.isDebug())
        this.toast()
}

fun String.taotaoToast(imgUrl: String? = null) {
    // Empty text shows no toast; when imgUrl is null the image view keeps whatever the inflated
    // layout gives it.
    if (this.isEmpty()) return
    val v = LayoutInflater.from(BaseApplication.context)
        .inflate(R.layout.basic_toast, null)
    imgUrl?.let {
        v.findViewById<ImageView>(R.id.basicToastIv).loadNormal(it)
    }
    DToast.make(BaseApplication.context)
        .setView(v)
        .setText(R.id.basicToastTv,this)
        .setGravity(Gravity.CENTER)
        .show()
}

/**
 * 获取日期
 */
fun Long.getDays()= (this / (60 * 60 * 24 * 1000)).toInt()
/**
 * 获取小时
 */
fun Long.getHours()= (this % (60 * 60 * 24 * 1000) / (60 * 60 * 1000)).toInt()
/**
 * 获取分钟
 */
fun Long.getMinutes()= ((this % (60 * 60 * 1000)) /(60 * 1000)).toInt()
/**
 * 获取秒
 */
fun Long.getSeconds()= (this % (60 * 1000) / 1000).toInt()


/**
 * 下载图片到指定路径
 * */
suspend fun String.downloadImage(): String? = withContext(Dispatchers.IO) {
    // The cache name is the lowercase MD5 of the URL plus .png, so later calls for the same URL
    // skip the network once this file exists.
    val outputFile = File(BaseApplication.context.externalCacheDir,"img/${this@downloadImage.md5()}.png")
    outputFile.parentFile.mkdirs()
    if(!outputFile.exists()){
        try {
            // Bytes go to a name without the extension and are renamed only after the copy ends,
            // so an exception partway through never leaves a partial file at the path the
            // existence check relies on.
            val tempFile = File(BaseApplication.context.externalCacheDir,"img/${this@downloadImage.md5()}")
            if(tempFile.exists()){
                tempFile.delete()
            }
            val httpClient =EventTracker.okHttpClient
            val request = Request.Builder()
                .url(this@downloadImage).build()
            // execute blocks the IO dispatcher thread, and use closes the response even when
            // reading throws.
            httpClient.newCall(request).execute().use{ response:Response->

                response.body()?.takeIf { response.isSuccessful }?.let { body->
                    val bodyStream = body.byteStream()
                    bodyStream?.use copy@{ inputStream ->
                        FileOutputStream(tempFile).use { outputStream ->
                            val buffer = ByteArray(10240)
                            var len = inputStream.read(buffer)
                            while (len!= -1){
                                outputStream.write(buffer,0, len)
                                len = inputStream.read(buffer)
                            }
                        }
                    }
                }
                tempFile.renameTo(outputFile)
            }
        }catch (t:Throwable){
            t.printStackTrace()
        }


    }

    // A failed request, an unsuccessful status or an empty body leaves no file or a zero-length
    // one, and the caller gets null instead of a path.
    if(outputFile.length()>0) outputFile.absolutePath else null
}

/**
 * 下载图片并生成bitmap
 * */
suspend fun String.loadBitmap():Bitmap?= withContext(Dispatchers.IO){
    // Downloads the image or reuses the cached file, then decodes it, all on the IO dispatcher.
    BitmapFactory.decodeFile(this@loadBitmap.downloadImage())
}

/**
 * 将throwable生成字符串
 * */
fun Throwable.stackString():String{
    val sb = StringBuilder()
    sb.append("message:${localizedMessage}\n")
    // Iteration over the stack trace is guarded, so if it fails the result still holds the message
    // line plus an error note.
    try {
        stackTrace.forEach {
            sb.append("${it.toString()}\n")
        }
    }catch (t:Throwable){
        sb.append("stackTrace error ${t.localizedMessage}\n")
    }
    return sb.toString()
}

fun CharSequence?.isNotEmpty():Boolean {
    // The receiver is nullable, so null counts as empty and yields false.
    return !isNullOrEmpty()
}
