/*
 * Exercises the tablet path map of the course tab against the local backend. It waits for the
 * Level 1 nodes, checks the current and locked nodes, and shows that a late fetch for another
 * level leaves the map alone. It then opens a node's lesson. Last, it runs the level list activity
 * by hand and feeds its result back to the main screen. The node helper scrolls, idles and
 * compares the title, returning null until the expected lesson sits at that position.
 */
package com.dratavia.module.home.lesson.path

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.eventually
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.idle
import com.dratavia.module.home.lesson.level.PathLevelSelectActivity
import com.dratavia.module.home.lesson.view.LevelViewPager
import com.dratavia.module.home.startMain
import com.dratavia.module.home.tapLevel
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.shownTexts
import com.dratavia.startedFrom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class HomeCoursePathFragmentTest {
    @Test
    fun thePathMapOpensTheLessonOfANodeAndShowsTheLevelPickedInTheLevelList() {
        BackendServer.start()
        logInWithIssuedCode("13900000016")
        val main = startMain().get()
        main.selectTab(1)
        val path = main.fragment<HomeCoursePathFragment>().requireView()
        val nodes = path.findViewById<RecyclerView>(R.id.homePathNode)
        fun node(position: Int, title: String): View? {
            nodes.scrollToPosition(position)
            idle()
            return nodes.layoutManager!!.findViewByPosition(position)?.takeIf { it.findViewById<TextView>(R.id.homeItemNodLessonTitle).text == title }
        }
        eventually("the level's nodes", seen = { path.shownTexts() }, stepMs = 20) { node(1, "My Name") != null && node(0, "Hello!") != null }
        // The level label is read only after the nodes show, so it reflects the loaded level.
        assertEquals("Level 1", path.findViewById<TextView>(R.id.homePathLevel).text)
        // The avatar plays on the current lesson; the next one is locked until it is learned.
        assertEquals(View.VISIBLE, node(0, "Hello!")!!.findViewById<View>(R.id.homeItemNodLessonLottie).visibility)
        assertEquals(View.VISIBLE, node(1, "My Name")!!.findViewById<View>(R.id.homeItemNodLessonLockIV).visibility)
        // Level K's answer coming in late, once Level 1 is selected, leaves the map as it is.
        runBlocking { main.fragment<HomeCoursePathFragment>().viewModel.fetchMajorConfig(0) }
        assertNotNull(node(0, "Hello!"))

        val step = startedFrom(main, null) { node(0, "Hello!")!!.performClick() }!!
        // The first node's lesson opens with cid 1_1_1.
        assertEquals("1_1_1", step.getStringExtra("cid"))

        // The level list returns the level picked; the map then shows that level.
        val pick = startedFrom(main, null) { path.findViewById<View>(R.id.homePathLevel).performClick() }!!
        val levels = Robolectric.buildActivity(PathLevelSelectActivity::class.java, pick).setup().get()
        levels.findViewById<LevelViewPager>(R.id.homeLevelLVP).tapLevel(0, 4)
        // The tap must finish the list with RESULT_OK before its result is passed on.
        assertEquals(Activity.RESULT_OK, shadowOf(levels).resultCode)
        // receiveResult delivers the list's result Intent to the main activity, matched to the
        // original request by the Intent it started.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(levels).resultIntent)
        // ABC Song at position 0 shows the map now holds the picked level's nodes. The label is
        // checked only after that.
        eventually("the picked level's nodes", seen = { path.shownTexts() }, stepMs = 20) { node(0, "ABC Song") != null }
        assertEquals("Level K", path.findViewById<TextView>(R.id.homePathLevel).text)
    }
}
