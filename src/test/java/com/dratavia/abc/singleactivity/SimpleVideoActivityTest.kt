package com.dratavia.abc.singleactivity

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.core.R
import com.dratavia.eventually
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimpleVideoActivityTest {
    @Test
    fun theVideoPlaysToItsEndAndTheScreenCloses() {
        BackendServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // As the main screen opens a video card.
        val open = Intent(app, SimpleVideoActivity::class.java).putExtra("url", "https://courses.cdn.example/video/hls/guide.m3u8")
        val video = Robolectric.buildActivity(SimpleVideoActivity::class.java, open).setup().get()
        assertEquals(1, video.findViewById<FrameLayout>(R.id.video_content).childCount)

        eventually("playback") { video.findViewById<ImageView>(R.id.video_play).isSelected }
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.video_bottom).visibility)
        assertEquals(View.GONE, video.findViewById<View>(R.id.video_loading).visibility)

        // Both 2-second segments play, then the screen closes.
        eventually("the end of the video", stepMs = 200) { video.isFinishing }
        assertTrue(video.isFinishing)
    }
}
