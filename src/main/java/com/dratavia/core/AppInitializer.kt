/*
 * Runs the app's startup and login hooks, which are registered under the route path
 * "app/application". createWhenConfirm sets a per-process WebView data directory in every process.
 * In the main process only, it then sets up speech, crash reporting, the device identifier and
 * analytics, the X5 web core and a process-lifecycle observer. onCreate registers activity
 * callbacks that log each screen, show EyeshieldActivity once, and start or stop monitoring around
 * CourseActivity, then initialises libraries in the background. foregroundObserver and pingJob are
 * shared by the process observer and those callbacks, so at most one ping loop is held at a time.
 */
package com.dratavia.core

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.supplier.IIdentifierListener
import com.bun.supplier.IdSupplier
import com.bytedance.applog.AppLog
import com.bytedance.applog.GameReportHelper
import com.bytedance.applog.InitConfig
import com.iflytek.cloud.Setting
import com.iflytek.cloud.SpeechUtility
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.writeInfoToLog
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.singleactivity.EyeshieldActivity
import com.dratavia.abc.singleactivity.WelcomeInit
import com.dratavia.abc.utils.CatonMonitor
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.application.ActivityLifecycleAdapter
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.route.IApplication
import com.dratavia.annotation.BindPath
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mars.xlog.Log
import com.tencent.smtt.sdk.QbSdk
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@BindPath(name = "app/application")
class AppInitializer : IApplication {

    /**
     * The WebView step runs whatever main is; everything after the early return runs only in the
     * main process, in the order shown.
     */
    override fun createWhenConfirm(context: Application, main: Boolean) {

        // From API 28, processes of one app may not share a WebView data directory, and the suffix
        // must be set before any WebView exists in this process. runCatching swallows the throw if
        // that is already too late.
        GlobalScope.launch {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching { WebView.setDataDirectorySuffix(getProcessName(context)) }
            }
        }

        if (!main) return

        Setting.setLocationEnable(false)

        // 关闭讯飞日志
        Setting.setShowLog(false)

        SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APP_ID,force_login=true")

        // 设置bugly对应渠道和信息
        initCrashAndOaid(context)

        // 非wifi环境下也允许内核下载
        QbSdk.setDownloadWithoutWifi(true);
        // TBS settings are applied before initX5Environment, and X5InitCallback reports a failed
        // view init.
        QbSdk.initTbsSettings(mapOf("use_speedy_classloader" to true, "use_dexloader_service" to true))
        QbSdk.initX5Environment(context, X5InitCallback(context))

        // Attaching to the process lifecycle makes the whole app's ON_RESUME and ON_PAUSE call
        // foregroundObserver.start and stop.
        ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)

    }

    override fun createWhenRestart() {
        WelcomeInit(BaseApplication.context)
    }

    /**
     * Like createWhenConfirm, this does nothing outside the main process.
     */
    override fun onCreate(context: Application, main: Boolean) {
        if (!main) return

        context.registerActivityLifecycleCallbacks(
            object : ActivityLifecycleAdapter() {

                private var job: Job? = null

                override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                    "${activity?.javaClass?.simpleName}界面创建了 created".writeInfoToLog("Activity")
                }

                override fun onActivityStarted(activity: Activity?) {
                    // An activity with no class name is recorded as an empty string; the ping loop
                    // sends this name as productID.
                    CatonMonitor.activityName = activity?.javaClass?.simpleName ?: ""
                }

                override fun onActivityPaused(activity: Activity?) {
                    "${activity?.javaClass?.simpleName}界面关闭了 paused".writeInfoToLog("Activity")
                    // Pausing CourseActivity also stops monitoring, even though the process may
                    // stay in the foreground.
                    if (activity?.componentName?.className == "com.dratavia.main_course.CourseActivity") {
                        foregroundObserver.stop()
                    }
                }

                override fun onActivityResumed(activity: Activity?) {
                    "${activity?.javaClass?.simpleName}界面显示了 resumed".writeInfoToLog("Activity")
                    // The flag is cleared before EyeshieldActivity starts, so its own resume, or
                    // any later resume, does not launch it again. An activity named in
                    // AppSettings.activityNames leaves the flag set for a later screen.
                    val subtitleEnabled = AppSettings.subtitleEnabled
                    if (subtitleEnabled && !AppSettings.activityNames.contains(activity?.javaClass?.simpleName ?: "")) {
                        AppSettings.subtitleEnabled = false
                        activity?.startActivity(Intent(activity, EyeshieldActivity::class.java))
                    }
                    // start can run twice, from the process resume and from this one; restartPing
                    // cancels the earlier loop first.
                    if (activity?.componentName?.className == "com.dratavia.main_course.CourseActivity") {
                        foregroundObserver.start()
                    }
                }

                override fun onActivityDestroyed(activity: Activity?) {
                    "${activity?.javaClass?.simpleName}界面销毁了 destroyed".writeInfoToLog("Activity")
                    // Pending log entries are flushed each time any activity is destroyed.
                    Log.appenderFlush(true)
                    runCatching { job?.cancel() }
                }

            }
        )

        // Library setup runs on a background coroutine, so onCreate does not wait for it.
        GlobalScope.launch {
            LibraryInitCoroutine.run(context)
        }
    }


    /**
     * Holds the current NetworkCheckCoroutine loop. It is replaced by restartPing and cancelled by
     * stop.
     */
    private var pingJob: Job? = null

    // 进程前后台切换及课程页显示/关闭时启停监控
    private val foregroundObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun start() {
            CatonMonitor.start()
            BaseApplication.context.sendLocalBroadcast("com.dratavia.abc.huawei.eye")
            restartPing()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun stop() {
            CatonMonitor.stop()
            BaseApplication.context.sendLocalBroadcast("com.dratavia.abc.huawei.eye.cancle")
            runCatching { pingJob?.cancel() }
        }
    }

    /**
     * The old loop is cancelled before anything else. If the policy is not initialised, pingJob
     * keeps the cancelled job and no loop runs. The launched coroutine passes its own scope, so
     * cancelling pingJob ends the while loop.
     */
    private fun restartPing() {
        runCatching { pingJob?.cancel() }
        if (AppSession.isPolicyInitialized()) {
            pingJob = GlobalScope.launch { NetworkCheckCoroutine.run(this) }
        }
    }

    /**
     * 登录成功
     */
    override fun loginSuccess(applicationContext: Application, newUser: Boolean) {
        // A new user is reported with type 1 and an existing user with type 2, through
        // EventTracker.retry. Only new users also log a registration event.
        EventTracker.retry { ToggleSyncCoroutine.run(newUser) }
        if (newUser) GameReportHelper.onEventRegister("wechat", true)
    }

    /**
     * Scans the running processes for this pid and returns its name, or null if none matches.
     */
    private fun getProcessName(context: android.content.Context): String? {
        val p = context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val runningApps = p.runningAppProcesses
        for (procinfo in runningApps) {
            if (procinfo.pid == android.os.Process.myPid()) {
                return procinfo.processName
            }
        }
        return null
    }

    /**
     * Crash reporting gets its channel, callback and development flag before initCrashReport.
     * Every path through the identifier step (supported, unsupported or thrown) ends in
     * initAppLog, so analytics starts only after the SDK answers or fails.
     */
    private fun initCrashAndOaid(context: Context) {
        val userStrategy = CrashReport.UserStrategy(context)
        userStrategy.appChannel = AppSession.getChannel()
        userStrategy.setCrashHandleCallback(CrashStatsCallback())
        // The device is marked as a development device in debug mode.
        CrashReport.setIsDevelopmentDevice(context, AppSession.isDebug())
        CrashReport.initCrashReport(context, userStrategy)

        val isMain = isMainProcess(context)
        if (isMain) {
            try {
                MdidSdkHelper.InitSdk(context, true, object : IIdentifierListener {
                    override fun OnSupport(isSupport: Boolean, _supplier: IdSupplier) {
                        "oaid:${isSupport} ${_supplier.oaid}".print("jdoe")
                        if (_supplier.isSupported) {
                            val oaid = _supplier.oaid
                            // The identifier is stored before initAppLog runs, so analytics starts
                            // with it already saved.
                            AppSettings.userText = oaid!!
                            initAppLog(context)
                        } else {
                            initAppLog(context)
                        }
                    }
                })
            } catch (e: Throwable) {
                e.printStackTrace()
                "oaid:${e.localizedMessage}".print("jdoe")
                initAppLog(context)
            }
        }
    }

    /**
     * Analytics is set up with the session channel, then ConfigSyncCoroutine sends the device
     * activation through EventTracker.retry.
     */
    private fun initAppLog(context: Context) {
        val initConfig = InitConfig("YOUR_APPLOG_APP_ID", AppSession.getChannel())
        initConfig.setUriConfig(0)
        AppLog.setEnableLog(true)
        AppLog.init(context, initConfig)
        EventTracker.retry { ConfigSyncCoroutine.run(context) }
    }

    /*
  判断是否主进程
   */
    private fun isMainProcess(context: Context): Boolean {
        // Compares the running process with this pid with the package name, the main process's default
        // name. Returns false if the list is null or empty, or if the lookup throws.
        var result = false
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        try {
            val processes = am.runningAppProcesses
            if (processes != null && processes.isNotEmpty()) {
                // If no entry has this pid, processName is null and the comparison gives false.
                val process = processes.firstOrNull { it.pid == android.os.Process.myPid() }
                val mainProcessName = context.applicationInfo.packageName
                val processName = process?.processName
                result = mainProcessName == processName
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

}
