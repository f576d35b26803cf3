package com.dratavia.abc.utils

import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.dratavia.abc.extensions.formatDate
import com.dratavia.abc.extensions.printDebug
import com.dratavia.abc.extensions.sendMtaEvent
import com.dratavia.core.getAppVersion
import com.dratavia.core.getUserId
import com.dratavia.core.isPad
import com.dratavia.module.basic.ApiConfig
import com.dratavia.module.basic.application.BaseApplication
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CatonHandlerCallback : Handler.Callback {
    /**
     * Called once per stall of at least 6 seconds, on the monitor's handler thread.
     */
    override fun handleMessage(msg: Message): Boolean {
        printDebug("上报卡顿6秒", "卡顿检测")
        // 连接调试器时忽略回调结果
        if (!Debug.isDebuggerConnected()){
            val threadStackStr = StringBuilder()
            //主线程的堆栈信息
            val mainThread = Looper.getMainLooper().thread
            // The trace is read from this handler thread while the main thread is stuck, so it
            // shows where the stall is.
            val trace = mainThread.stackTrace
            for (i in trace.indices) {
                threadStackStr.append(trace[i].toString() + "\n")
            }

            // 统计事件上报
            sendMtaEvent(
                BaseApplication.appContext,
                "app_caton",
                "user_id" to getUserId(),
                "activity_name" to (CatonMonitor.activityName ?: "default"),
                "caton_why" to threadStackStr.toString()
            )


            // android_anr 事件上报
            GlobalScope.launch {
                // Runs in a coroutine so the request doesn't hold this thread. Any failure is
                // dropped.
                try {
                    ApiConfig.getMonitorApi().pbMonitor("android_anr",
                        System.currentTimeMillis().formatDate() ?: "",
                        getAppVersion(),
                        if (isPad()) "APad" else "Aphone",
                        Build.BRAND + "-" + Build.MODEL,
                        Build.VERSION.RELEASE.toString(),
                        "course_main",
                        CatonMonitor.pageName,
                        extra = JsonHelper().put("anr", threadStackStr.toString()).toJsonString())
                } catch (ignore:Throwable){
                }
            }
        }
        // Returning true marks the message handled, so the Handler's own handleMessage is skipped.
        return true
    }
}
