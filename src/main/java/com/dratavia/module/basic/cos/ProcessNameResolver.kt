/*
 * Finds the name of the process this code runs in by trying three sources in order, caching the
 * first non-empty answer in cachedProcessName. The public API on Android P and later comes first,
 * then reflection on ActivityThread, then a scan of running processes by pid.
 */
package com.dratavia.module.basic.cos

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils

object ProcessNameResolver {
    private var cachedProcessName: String? = null

    fun getProcessName(context: Context): String? {
        // An empty cached value counts as a miss, so a lookup that found nothing is repeated on
        // every call.
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }

        cachedProcessName = currentProcessNameApi28()
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }

        cachedProcessName = currentProcessNameReflective()
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName
        }

        cachedProcessName = currentProcessNameFromActivityManager(context)
        return cachedProcessName
    }

    private fun currentProcessNameApi28(): String? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            null
        }
    }

    @SuppressLint("DiscouragedPrivateApi", "PrivateApi")
    private fun currentProcessNameReflective(): String? {
        return try {
            val classLoader = Application::class.java.classLoader
            val activityThreadClass = Class.forName("android.app.ActivityThread", false, classLoader)
            val method = activityThreadClass.getDeclaredMethod("currentProcessName")
            method.isAccessible = true
            // currentProcessName is static, hence the null receiver. Any failure, including a
            // missing method, is logged and yields null so that the next source is tried.
            method.invoke(null) as? String
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            null
        }
    }

    private fun currentProcessNameFromActivityManager(context: Context): String? {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val myPid = android.os.Process.myPid()
        var processName = ""
        // Matches entries by this process's pid. If none matches, the empty string is returned
        // rather than null.
        activityManager.runningAppProcesses.forEach { processInfo ->
            if (processInfo.pid == myPid) {
                processName = processInfo.processName
            }
        }
        return processName
    }
}
