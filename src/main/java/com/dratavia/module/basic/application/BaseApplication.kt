/*
 * Sets up process-wide state at app start and exposes it through a companion object: the
 * application context, a main-thread handler, the main-process flag, the module applications and
 * the names of live activities. onCreate assigns context first and then decides the process kind.
 * It runs the one-time library setup only in the main process. In every process it then resolves
 * the install channel, lets DrataviaRoute create the module applications and registers the
 * activity-tracking callback.
 */
package com.dratavia.module.basic.application

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.multidex.MultiDex
import com.orhanobut.logger.Logger
import com.blankj.utilcode.util.Utils
import com.dratavia.core.AppSession
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.R
import com.dratavia.module.basic.route.IApplication
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.basic.view.TaotaoLoading
import com.dratavia.module.basic.view.TaotaoLoadingFooter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.coroutines.CoroutineExceptionHandler

open class BaseApplication : Application() {

    companion object {

        /**
         * App主线程Handler，用于发送跨线程消息，以进行UI操作
         */
        val mainHandler: Handler = Handler(Looper.getMainLooper())

        /**
         * app全局Application，能用application不用context，能用context不用activity
         */
        lateinit var context: Application

        /**
         * 当前进程是否主进程
         */
        var isMainProcess: Boolean = false

        /**
         * 业务Application对象
         */
        var modules: List<IApplication>? = null

        /**
         * Holds the class names of activities that have been created and not yet destroyed; the
         * callback registered in onCreate adds and removes them, so the set stays empty until
         * onCreate has run.
         */
        var activeActivities = HashSet<String>()

        /**
         * 在主线程中执行的Runnable
         * @param function Function
         */
        fun runOnMainThread(function: () -> Unit) {
            // Posting always queues the block on the main looper, even when called from the main
            // thread, so it never runs inline.
            mainHandler.post(function)
        }

    }


    override fun onCreate() {
        super.onCreate()

        // Assigned before any other step so that code called during startup can read
        // BaseApplication.context.
        context = this

        isMainProcess = checkMainProcess()

        if (isMainProcess) {
            hideHiddenApiWarning()
            DrataviaRoute.instance.init(context)
            // Pad mode is true only when the inflated check_pad layout contains a view tagged
            // check_pad.
            AppSession.setPad(LayoutInflater.from(this).inflate(R.layout.check_pad, null)
                    .findViewWithTag<View>("check_pad") != null)
            Utils.init(this)

            DownloadRepository.init(this)

            // Set as defaults, so every SmartRefreshLayout that has no header or footer of its own
            // uses these loading views.
            SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout -> TaotaoLoading(context) }
            SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout -> TaotaoLoadingFooter(context) }
        }
        // Runs in every process, unlike the block above; module creation below receives the
        // process flag so each module can choose what to set up.
        initInstallChannel()

        modules = DrataviaRoute.instance.initModuleApplication(this, isMainProcess)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {
            override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
                activity?.run {
                    componentName?.run {
                        className?.run {
                            activeActivities.add(this)
                        }
                    }
                }
            }

            override fun onActivityDestroyed(activity: Activity?) {
                activity?.run {
                    componentName?.run {
                        className?.run {
                            activeActivities.remove(this)
                        }
                    }
                }
            }
        })

        val handler = CoroutineExceptionHandler { _, e ->
            CrashReport.postCatchedException(e)
        }
    }

    private fun initInstallChannel() {
        // The manifest is read only while no channel is stored; if the InstallChannel meta-data
        // entry is absent, the fixed fallback is saved, so later starts skip the lookup.
        if (AppSession.getChannel().isEmpty()) {
            val applicationInfo = packageManager.getApplicationInfo(
                packageName, PackageManager.GET_META_DATA
            )
            val appInfo = applicationInfo.metaData
            AppSession.setChannel(appInfo.get("InstallChannel")?.toString() ?: "299")
        }
    }


    private fun hideHiddenApiWarning() {
        //如果设备是安卓9或其以上，需取消默认退出警告
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // Each reflective step has its own try, so a failure in the first, such as a missing
            // class, still lets the second run.
            try {
                val aClass = Class.forName("android.content.pm.PackageParser\$Package")
                val declaredConstructor =
                        aClass.getDeclaredConstructor(String::class.java)
                declaredConstructor.setAccessible(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val aClass = Class.forName("android.app.ActivityThread")
                val currentActivityThread =
                        aClass.getDeclaredMethod("currentActivityThread")
                currentActivityThread.setAccessible(true)
                val activityThread = currentActivityThread.invoke(null)
                // Setting this ActivityThread flag to true makes the platform treat its hidden-API
                // warning as already shown.
                val mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown")
                mHiddenApiWarningShown.setAccessible(true)
                mHiddenApiWarningShown.setBoolean(activityThread, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installed as soon as the base context is attached, before onCreate, so classes in
        // secondary dex files can load during startup.
        MultiDex.install(this)
    }

    private fun checkMainProcess(): Boolean {
        val pid = android.os.Process.myPid()
        val activityManager =
                getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isMain = false
        try {
            for (appProcess in activityManager.runningAppProcesses) {
                if (appProcess.pid == pid) {
                    Logger.i("当前进程：" + appProcess.processName)
                    // A process counts as main when its name is the package name or the package
                    // name plus :course; for package p, both p and p:course give true and any
                    // other suffix gives false.
                    if (applicationInfo.packageName == appProcess.processName
                            || applicationInfo.packageName + ":course" == appProcess.processName
                    ) {
                        isMain = true
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while listing processes leaves the result false, so the main-only setup
            // is skipped.
            e.printStackTrace()
        }
        return isMain
    }

}
