/*
 * Logs in on a pad layout, opens the course path tab, and scrolls the path list until position 2
 * shows the video node titled "Hello Song". Tapping it must start SimpleVideoActivity with the HLS
 * url. The started screen then holds one video view, shows playback with the bottom bar visible
 * and loading hidden, and finishes when the video ends.
 */
package com.dratavia.abc.singleactivity

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.home.fragment
import com.dratavia.module.home.idle
import com.dratavia.module.home.lesson.path.HomeCoursePathFragment
import com.dratavia.module.home.startMain
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.shownTexts
import com.dratavia.startedFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class SimpleVideoActivityTest {
    @Test
    fun theVideoPlaysToItsEndAndTheScreenCloses() {
        BackendServer.start()
        logInWithIssuedCode("13900000034")
        val main = startMain().get()
        // The course path's video node (after unit 1's two lessons) opens the video.
        main.selectTab(1)
        val path = main.fragment<HomeCoursePathFragment>().requireView()
        val nodes = path.findViewById<RecyclerView>(com.dratavia.module.home.R.id.homePathNode)
        // Each attempt scrolls and idles again, since position 2 may not be loaded or laid out
        // yet; findViewByPosition gives null until it is, and takeIf keeps waiting until the title
        // matches.
        val node = eventually("the video node", seen = { path.shownTexts() }, stepMs = 20) {
            nodes.scrollToPosition(2)
            idle()
            nodes.layoutManager!!.findViewByPosition(2)?.takeIf { it.findViewById<TextView?>(com.dratavia.module.home.R.id.homeMajorVideoTitle)?.text == "Hello Song" }
        }
        // startedFrom runs the click inside it and returns the intent that was started; !! fails
        // the test when none was.
        val open = startedFrom(main, SimpleVideoActivity::class.java) { node.performClick() }!!
        assertEquals("https://courses.cdn.example/video/hls/hello.m3u8", open.getStringExtra("url"))
        val video = Robolectric.buildActivity(SimpleVideoActivity::class.java, open).setup().get()
        // Exactly one child means the player view was attached once.
        assertEquals(1, video.findViewById<FrameLayout>(R.id.video_content).childCount)

        // The play button's selected state stands for playing.
        eventually("playback") { video.findViewById<ImageView>(R.id.video_play).isSelected }
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.video_bottom).visibility)
        assertEquals(View.GONE, video.findViewById<View>(R.id.video_loading).visibility)

        // Both 2-second segments play, then the screen closes.
        eventually("the end of the video", stepMs = 200) { video.isFinishing }
        assertTrue(video.isFinishing)
    }
}
