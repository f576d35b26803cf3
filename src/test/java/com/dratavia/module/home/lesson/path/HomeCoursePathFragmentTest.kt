package com.dratavia.module.home.lesson.path

import android.app.Activity
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.idle
import com.dratavia.module.home.lesson.level.PathLevelSelectActivity
import com.dratavia.module.home.lesson.view.LevelViewPager
import com.dratavia.module.home.opens
import com.dratavia.module.home.startMain
import com.dratavia.module.home.waitUntil
import com.dratavia.module.login.logInWithIssuedCode
import org.junit.Assert.assertEquals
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
        waitUntil("the level's nodes", path) { node(1, "My Name") != null && node(0, "Hello!") != null }
        assertEquals("Level 1", path.findViewById<TextView>(R.id.homePathLevel).text)
        // The avatar plays on the current lesson; the next one is locked until it is learned.
        assertEquals(View.VISIBLE, node(0, "Hello!")!!.findViewById<View>(R.id.homeItemNodLessonLottie).visibility)
        assertEquals(View.VISIBLE, node(1, "My Name")!!.findViewById<View>(R.id.homeItemNodLessonLockIV).visibility)

        val step = main.opens { node(0, "Hello!")!!.performClick() }
        assertEquals("1_1_1", step.getStringExtra("cid"))

        // The level list returns the level picked; the map then shows that level.
        val pick = main.opens { path.findViewById<View>(R.id.homePathLevel).performClick() }
        val levels = Robolectric.buildActivity(PathLevelSelectActivity::class.java, pick).setup().get()
        val pager = levels.findViewById<LevelViewPager>(R.id.homeLevelLVP)
        waitUntil("the levels") { pager.childCount == 4 && pager.getChildAt(0).width > 0 }
        val levelK = Rect().also { pager.getChildAt(0).getGlobalVisibleRect(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            pager.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, levelK.exactCenterX(), levelK.exactCenterY(), 0))
        assertEquals(Activity.RESULT_OK, shadowOf(levels).resultCode)
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(levels).resultIntent)
        waitUntil("the picked level's nodes", path) { node(0, "ABC Song") != null }
        assertEquals("Level K", path.findViewById<TextView>(R.id.homePathLevel).text)
    }
}
