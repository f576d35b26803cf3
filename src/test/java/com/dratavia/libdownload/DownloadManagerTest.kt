/*
 * Downloads the video lists of two lessons through DownloadManager from BackendServer. Both
 * lessons list a video named intro.mp4. Each one must end up as its own file holding the bytes the
 * server returns for that lesson's URL. Progress is read per cid from the first value of
 * getProgress, which reaches 1f when the lesson is done. The callback collects every code reported
 * for the whole list.
 */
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
import okhttp3.Request
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun downloadsALessonsVideoListAndReportsItsProgress() {
        BackendServer.start()
        DownloadRepository.init(context)
        val dir = File(context.filesDir, "video").apply { mkdirs() }
        // The download directory is given 1 shl 20, that is 1 048 576, total, free and available
        // blocks in StatFs, so a free-space check on it finds room.
        ShadowStatFs.registerStats(dir, 1 shl 20, 1 shl 20, 1 shl 20)
        val codes = mutableListOf<Int>()
        val callback = object : DownloadCallback2 {
            override fun onCode(code: Int) { codes.add(code) }
            override fun onMessage(message: String) {}
        }

        // two lessons whose videos share a name (intro.mp4)
        val cids = listOf("1_1_1", "1_1_2")
        DownloadManager.getInstance().downloadList(cids.toMutableList(), cids.map { "https://courses.cdn.example/lesson/$it/videos.json" }.toMutableList(), dir.absolutePath, callback)

        val deadline = System.currentTimeMillis() + 20_000
        while (cids.any { DownloadManager.getInstance().getProgress(it).first < 1f } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Exactly one callback code, 2, is expected for the whole list of two lessons.
        assertEquals(listOf(2), codes)
        for (cid in cids) {
            assertEquals(1f, DownloadManager.getInstance().getProgress(cid).first)
            val url = "https://courses.cdn.example/lesson/$cid/intro.mp4"
            val video = File(DownloadManager.getInstance().queryVideo(url))
            assertTrue(video.exists())
            // The expected bytes are fetched again from the same URL through the manager's own
            // httpClient, so each file is compared with what is served for its own cid.
            val served = DownloadManager.getInstance().httpClient.newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.bytes() }
            assertTrue("$cid's own bytes", video.readBytes().contentEquals(served))
        }
    }
}
