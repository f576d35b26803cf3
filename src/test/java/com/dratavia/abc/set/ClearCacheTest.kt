/*
 * Writes a 3 MB file into the course storage and clears the cache from settings through its
 * confirm dialog. It then checks the toast with the freed size and that the file is gone.
 */
package com.dratavia.abc.set

import android.os.Environment
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.abc.view.SettingView
import com.dratavia.core.R
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.latestToastText
import com.dratavia.eventually
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClearCacheTest {
    @Test
    fun clearingTheCacheDeletesTheLessonsAndReportsTheFreedSize() {
        BackendServer.start()
        logInWithIssuedCode("13912345672")
        // External storage is marked mounted so the course path can be used under Robolectric.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // 3 * 1024 * 1024 bytes is exactly 3 MiB, which the toast below is expected to show as
        // 3.00 M.
        val lesson = File(StorageUtils.getCoursePath(), "c1/scene.json").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3 * 1024 * 1024)) }

        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<SettingView>(R.id.set_clear).performClick()
        eventually("the confirm dialog") { settings.supportFragmentManager.fragments.any { it.view?.findViewById<TextView>(R.id.dialog_normal_confirm) != null } }
        // single() fails if more than one fragment shows that confirm button, so the click cannot
        // hit the wrong dialog.
        settings.supportFragmentManager.fragments.mapNotNull { it.view?.findViewById<TextView>(R.id.dialog_normal_confirm) }.single().performClick()

        eventually("the freed size") { latestToastText()?.startsWith("已清理") == true }
        assertEquals("已清理 3.00 M缓存数据", latestToastText())
        assertFalse(lesson.exists())
    }
}
