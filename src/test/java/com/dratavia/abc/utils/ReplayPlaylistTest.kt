package com.dratavia.abc.utils

import android.os.Looper
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.module.login.logInWithIssuedCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReplayPlaylistTest {
    @Test
    fun aScenesReplayIsOneSegmentPlaylistNamedAfterTheSceneBeforeIt() {
        BackendServer.start()
        logInWithIssuedCode("13912340027")
        val session = 1_700_000_123_456L
        val id = AppSession.getDrataviaId()

        // Scene 3 of a lesson started at [session] ms plays video/2.m3u8 of that second.
        val url = MediaUploader.buildM3u8Url(3, "1101", session)
        assertEquals("https://courses-replay-YOUR_APP_ID.cos.ap-beijing.myqcloud.com/android/1101/$id/1700000123/video/2.m3u8", url)

        // A 12 345 ms segment: its length in tenths of a second, a target duration of its whole seconds plus 10.
        val cosPath = "android/1101/$id/1700000123/video/2"
        val ts = File(StorageUtils.getCourseVideoPath(), "2.ts.abc").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        MediaUploader.uploadM3u8Playlist(cosPath, ts.absolutePath, 12_345)

        // The bucket as its (lower-cased) host name reached the COS stand-in.
        val key = "cos/courses-replay-your_app_id/$cosPath"
        val deadline = System.currentTimeMillis() + 15_000
        while ((BackendServer.stored("$key.m3u8") == null || ts.exists()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(listOf("#EXTM3U", "#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-TARGETDURATION:22", "#EXT-X-VERSION:3",
            "#EXT-X-MEDIA-SEQUENCE:0", "#EXT-X-ALLOW-CACHE:YES", "#EXTINF:12.3", url.removeSuffix(".m3u8") + ".ts", "#EXT-X-ENDLIST"),
            String(BackendServer.stored("$key.m3u8")!!).lines())
        assertEquals(4096, BackendServer.stored("$key.ts")!!.size)
        // Uploaded files are not kept on the device.
        assertFalse(ts.exists())
    }
}
