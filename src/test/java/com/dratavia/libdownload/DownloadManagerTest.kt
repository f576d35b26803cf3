package com.dratavia.libdownload

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun downloadsALessonsVideoListAndReportsItsProgress() {
        BackendServer.start()
        DownloadRepository.init(context)
        val dir = File(context.filesDir, "video").apply { mkdirs() }
        ShadowStatFs.registerStats(dir, 1 shl 20, 1 shl 20, 1 shl 20)
        val codes = mutableListOf<Int>()
        val callback = object : DownloadCallback2 {
            override fun onCode(code: Int) { codes.add(code) }
            override fun onMessage(message: String) {}
        }

        DownloadManager.getInstance().downloadList(mutableListOf("1_1_1"), mutableListOf("https://courses.cdn.example/lesson/1_1_1/videos.json"), dir.absolutePath, callback)

        val deadline = System.currentTimeMillis() + 20_000
        while (DownloadManager.getInstance().getProgress("1_1_1").first < 1f && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf(1), codes)
        assertEquals(1f, DownloadManager.getInstance().getProgress("1_1_1").first)
        val video = File(dir, "intro.mp4")
        assertTrue(video.exists())
        assertEquals(video.absolutePath, DownloadManager.getInstance().queryVideo("https://courses.cdn.example/lesson/1_1_1/intro.mp4"))
    }
}
