/*
 * Small helpers shared across the app: a coroutine launcher for BaseViewModel, Bundle packing,
 * file creation, color parsing, dp conversion, time formatting and debug logging. The error path
 * ties them together. launch catches a Throwable from its block, turns it into a Chinese message
 * through chinese(), and passes that text to onFailure. chinese() and chineseOrNull() differ only
 * on cancellation, where one returns an empty string and the other null.
 */
package com.dratavia.module.basic.extension

import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.dratavia.core.AppSession
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.application.BaseApplication
import java.io.File
import java.io.Serializable
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 在 ViewModel 中启动协程的扩展函数
 * 统一处理异常与取消
 */
fun BaseViewModel.launch(
    onFailure: (suspend (String) -> Unit)? = null,
    onFinally: (() -> Unit)? = null,
    block: suspend CoroutineScope.() -> Unit
): Job {
    // The coroutine runs in viewModelScope, so it is cancelled together with the ViewModel, and
    // the returned Job lets callers cancel it sooner.
    return viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // 取消时不触发 onFailure
            e.printStackTrace()
        } catch (t: Throwable) {
            t.printStackTrace()
            // 把异常翻译为中文文案后回调
            onFailure?.invoke(t.chinese())
        } finally {
            // This runs after success, failure and cancellation alike, which makes it the place to
            // clear loading state.
            onFinally?.invoke()
        }
    }
}

/**
 * 把参数按值的类型写入 Bundle
 */
@Suppress("UNCHECKED_CAST")
fun Bundle.putArgs(vararg params: Pair<String, Any?>): Bundle {
    for (param in params) {
        when (val value = param.second) {
            // A null value still creates the key, stored through putSerializable with a null
            // value.
            null -> putSerializable(param.first, null)
            is Int -> putInt(param.first, value)
            is Long -> putLong(param.first, value)
            is CharSequence -> putCharSequence(param.first, value)
            is String -> putString(param.first, value)
            is Float -> putFloat(param.first, value)
            is Double -> putDouble(param.first, value)
            is Char -> putChar(param.first, value)
            is Short -> putShort(param.first, value)
            is Boolean -> putBoolean(param.first, value)
            is Serializable -> putSerializable(param.first, value)
            is Bundle -> putBundle(param.first, value)
            is Parcelable -> putParcelable(param.first, value)
            is Array<*> -> when {
                // Object arrays are sorted by element type, and an array of any other element type
                // throws like an unsupported value.
                value.isArrayOf<CharSequence>() -> putCharSequenceArray(param.first, value as Array<CharSequence>)
                value.isArrayOf<String>() -> putStringArray(param.first, value as Array<String>)
                value.isArrayOf<Parcelable>() -> putParcelableArray(param.first, value as Array<Parcelable>)
                else -> throw Exception("Intent extra ${param.first} has wrong type ${value.javaClass.name}")
            }
            is IntArray -> putIntArray(param.first, value)
            is LongArray -> putLongArray(param.first, value)
            is FloatArray -> putFloatArray(param.first, value)
            is DoubleArray -> putDoubleArray(param.first, value)
            is CharArray -> putCharArray(param.first, value)
            is ShortArray -> putShortArray(param.first, value)
            is BooleanArray -> putBooleanArray(param.first, value)
            else -> throw Exception("Intent extra ${param.first} has wrong type ${value.javaClass.name}")
        }
    }
    return this
}

/**
 * 文件创建
 */
fun File.createFile(): Boolean {
    return runCatching {
        parentFile?.mkdirs()
        // An existing file is deleted first, so its contents are lost and a new empty file is
        // made; any exception yields false.
        if (exists()) delete()
        createNewFile()
    }.getOrElse {
        false
    }
}

/**
 * 颜色解析
 */
fun String.parseColorFromIos(): Int {
    if (isNotEmpty()) {
        if (length == 7) {
            return Color.parseColor(this)
        } else if (length == 9) {
            // Nine characters are read as #RRGGBBAA and the alpha is moved to the front, so
            // "#11223344" becomes "#44112233" for parseColor.
            val s0 = substring(7)
            val s1 = substring(1, 7)
            return Color.parseColor("#$s0$s1")
        }
    }
    // Empty input and lengths other than 7 or 9 give black, while a malformed 7- or 9-character
    // string still makes parseColor throw.
    return Color.BLACK
}

/**
 * dp 转 px
 */
val Float.dpToPx: Int
    get() {
        // Adding 0.5 rounds to the nearest pixel for positive values: at density 2.75, 10dp gives
        // 27.5 + 0.5 = 28.
        return (BaseApplication.context.resources.displayMetrics.density * this + 0.5f).toInt()
    }

/**
 * dp 转 px
 */
val Int.dpToPx: Int
    get() {
        return (BaseApplication.context.resources.displayMetrics.density * this + 0.5f).toInt()
    }

fun Job.cancelTry() {
    try {
        // A CancellationException from cancel is swallowed, and other exceptions still propagate.
        this.cancel()
    } catch (e: CancellationException) {
        // 忽略
    }
}

fun Throwable.chinese(default: String = "操作失败,请重试。"): String {
    val reason = this
    return when {
        // Cases are tried from top to bottom, so the first matching type picks the text, and
        // unlisted exception types get the default.
        reason is SocketTimeoutException -> "请求超时，请重试。"
        // Retrofit 的 HttpException
        reason is HttpException -> "请求失败，请重试。(${reason.code()})"
        // 对于协程取消，统一为空字符串
        reason is CancellationException -> ""
        // IllegalStateException 直接使用其中的 message
        reason is IllegalStateException -> reason.message ?: default
        // message 为空时使用默认文案
        reason is BasicException -> reason.message ?: default
        reason is UnknownHostException -> "无法连接网络，请检查网络。"
        else -> default
    }
}

/**
 * 统一将异常映射为中文文案，用于 UI 展示。
 * - 对于协程取消（CancellationException），返回 null，避免弹出无意义提示。
 */
fun Throwable.chineseOrNull(): String? {
    return if (this is CancellationException) null else chinese()
}

fun Long.formatDuration(format: String = "%s:%s:%s"): String {
    // The receiver is a number of seconds: 3725 gives 01:02:05, and hours do not wrap, so 90000
    // gives 25:00:00.
    val h = String.format("%02d", this / 3600)
    val m = String.format("%02d", this % 3600 / 60)
    val s = String.format("%02d", this % 60)
    return String.format(format, h, m, s)
}

fun Long.formatTimestamp(format: String = "yyyyMMddHHmmss"): String {
    // The receiver is epoch milliseconds, formatted in the device's default time zone; the locale
    // affects only localized names.
    val dateFormat = SimpleDateFormat(format, Locale.CHINA)
    return dateFormat.format(Date(this))
}

fun String.p(): Any {
    // Logs only in debug mode; the receiver is always returned.
    if (AppSession.isDebug()) {
        Log.i("BuBuSpell==>", this)
    }
    return this
}

fun String.pError(): Any {
    if (AppSession.isDebug()) {
        // Works like p() but logs at error level, and likewise returns the receiver unchanged.
        Log.e("BuBuSpell==>", this)
    }
    return this
}
