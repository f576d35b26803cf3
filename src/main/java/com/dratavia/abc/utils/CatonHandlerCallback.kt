/*
 * Handles the delayed message that CatonMonitor posts when the watched thread has drawn no frame
 * for six seconds. It runs on the monitor's background thread while the main thread is still
 * blocked. It captures the main thread's current stack and reports it twice: as an analytics event
 * tagged with the user and activity, and as an "android_anr" upload on a coroutine. When a
 * debugger is attached, nothing is reported.
 */
package com.dratavia.abc.utils

import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.dratavia.abc.extensions.formatDate
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.core.AppSession
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.application.BaseApplication
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CatonHandlerCallback : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        "上报卡顿6秒".print("卡顿检测")
        // 连接调试器时忽略回调结果
        if (!Debug.isDebuggerConnected()){
            // The trace is taken now, during the stall, so it shows where the main thread is
            // stuck; one line per frame.
            val threadStackStr = StringBuilder()
            //主线程的堆栈信息
            val mainThread = Looper.getMainLooper().thread
            val trace = mainThread.stackTrace
            for (i in trace.indices) {
                threadStackStr.append(trace[i].toString() + "\n")
            }

            // 统计事件上报
            BaseApplication.context.sendMTAEvent("app_caton",
                "user_id" to AppSession.getDrataviaId(),
                "activity_name" to (CatonMonitor.activityName ?: "default"),
                "caton_why" to threadStackStr.toString()
            )


            // android_anr 事件上报
            GlobalScope.launch {
                // Any Throwable from the upload is swallowed, so a failed report is dropped
                // without retry and cannot crash the coroutine.
                try {
                    EventTracker.basicApiService.pbMonitor("android_anr",
                        System.currentTimeMillis().formatDate() ?: "",
                        AppSession.getNetworkType(),
                        if (AppSession.isPad()) "APad" else "Aphone",
                        Build.BRAND + "-" + Build.MODEL,
                        Build.VERSION.RELEASE.toString(),
                        "course_main",
                        CatonMonitor.pageName,
                        body = JsonHelper().put("anr", threadStackStr.toString()).toJsonString())
                } catch (ignore:Throwable){
                }
            }
        }
        // Marks the message as handled so the Handler does nothing further with it.
        return true
    }
}
