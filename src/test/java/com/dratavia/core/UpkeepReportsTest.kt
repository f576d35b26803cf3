package com.dratavia.core

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import androidx.startup.InitializationProvider
import backend.BackendServer
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.eventually
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class UpkeepReportsTest {
    @Test
    fun aStartReportsActivationCrashesLogsPingAndStallsAndKeepsTheSessionAlive() {
        BackendServer.start()
        // Android starts the app's providers with its process; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dratavia.abc.huawei.androidx-startup")
        // Frames come with the display's clock, not at once (the stall monitor asks for every frame).
        ShadowChoreographer.setPaused(true)
        logInWithIssuedCode("13912345671")
        // A phone has an Android id (Settings.System hands it over from Settings.Secure); Robolectric has none.
        Settings.System.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // A crash of the last run, and yesterday's log file not yet uploaded.
        CrashStatsCallback().onCrashHandleStart(0, "java.lang.IllegalStateException", "boom", "at Somewhere")
        val day = SimpleDateFormat("yyyyMMdd")
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }.time
        PreferenceHelper.putString("xlog_last", day.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -2) }.time))
        val log = File(StorageUtils.getXlogPath(), "DrataviaAbc_${day.format(yesterday)}.xlog").apply { parentFile!!.mkdirs(); writeText("yesterday's log") }

        // The first start's consent starts the app's services.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        eventually("the consent dialog") { splash.supportFragmentManager.fragments.any { it is DrataviaDialog<*> } }
        val policy = splash.supportFragmentManager.fragments.filterIsInstance<DrataviaDialog<*>>().single().requireView()
        policy.findViewById<View>(R.id.appDialogPolicyCheckClick).performClick()
        policy.findViewById<View>(R.id.appDialogPolicyConfirm).performClick()

        fun monitor(type: String) = BackendServer.reports("pb_monitor").filter { (it["params"] as Map<*, *>)["type"] == type }
        eventually("activation, crash report, log upload, keep-alive", 20_000) {
            BackendServer.reports("activate").isNotEmpty() && monitor("app_crash").isNotEmpty() &&
                BackendServer.storedKeys("cos/course-xlog-your_app_id/app_daily/").isNotEmpty() && PreferenceHelper.getLong("keeplive") > 0
        }
        assertEquals(true, monitor("app_crash")[0]["body"].toString().contains("boom"))
        assertEquals(0, DownloadRepository.instance!!.countCacheByType("crash"))
        val key = BackendServer.storedKeys("cos/course-xlog-your_app_id/app_daily/").single()
        assertEquals(true, key.endsWith(log.name))
        assertArrayEquals(log.readBytes(), BackendServer.stored(key))
        assertEquals(day.format(yesterday), PreferenceHelper.getString("xlog_last"))
        // In the foreground the ping report comes after 10 s, and a main thread that draws no frame for 6 s is reported as a stall.
        Handler(Looper.getMainLooper()).post { SystemClock.sleep(6500); Thread.sleep(2000) }
        eventually("the ping report", 25_000) { monitor("net_ping").isNotEmpty() }
        eventually("the stall report", 10_000) { monitor("android_anr").isNotEmpty() }
        assertEquals(true, monitor("android_anr")[0]["body"].toString().contains("UpkeepReportsTest"))
    }
}
