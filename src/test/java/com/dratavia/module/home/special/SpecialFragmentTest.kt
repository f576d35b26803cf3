/*
 * Checks the KET tab on a tablet for an account whose level 2005 is opened on the backend before
 * start. The first level's lesson shows as locked, and the shop button's page carries level 2004
 * in its url. The level list is built from the Intent the level button started, and it returns the
 * opened level together with its title.
 */
package com.dratavia.module.home.special

import android.app.Activity
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.lesson.view.LevelViewPager
import com.dratavia.module.home.startMain
import com.dratavia.module.home.tapLevel
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.startedFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class SpecialFragmentTest {
    @Test
    fun theKetPathOffersToBuyALockedLevelAndTheKetLevelListReturnsTheLevelPicked() {
        BackendServer.start()
        logInWithIssuedCode("13900000017")
        // Opened ahead of start, so the level list already treats 2005 as available when it is
        // tapped.
        BackendServer.openLevel(AppSession.getDrataviaId().toInt(), 2005)
        val main = startMain().get()
        main.findViewById<RadioButton>(R.id.main_tab_ket).isChecked = true
        val ket = main.fragment<SpecialFragment>().requireView()
        val nodes = ket.findViewById<RecyclerView>(R.id.homeKetNode)
        // Looks only among laid-out children and matches by title, so it returns null until the
        // node is bound.
        fun node(title: String) = (0 until nodes.childCount).map { nodes.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.homeKetItemLessonTitle)?.text == title }
        // The wait covers the shop button as well, since it is clicked right after.
        eventually("the first KET level", stepMs = 20) { node("KET Greetings") != null && ket.findViewById<View>(R.id.homeKetShop).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, node("KET Greetings")!!.findViewById<View>(R.id.homeKetItemLessonSmallImage).visibility)
        val shop = startedFrom(main, null) { ket.findViewById<View>(R.id.homeKetShop).performClick() }!!
        // contains is used because the level appears as a query parameter inside the url.
        assertTrue(shop.getStringExtra("url")!!.contains("ket_purchase.html?level=2004"))

        val pick = startedFrom(main, null) { ket.findViewById<View>(R.id.homeKetLevel).performClick() }!!
        // Built from the captured Intent, because Robolectric records the start without launching
        // the activity.
        val levels = Robolectric.buildActivity(KetLevelActivity::class.java, pick).setup().get()
        levels.findViewById<LevelViewPager>(R.id.homeKetLevelLVP).tapLevel(1, 2)
        // The KET level list returns the opened level picked, with its title.
        assertEquals(Activity.RESULT_OK, shadowOf(levels).resultCode)
        // -1 is the fallback when the extra is absent, so a missing level fails against 2005.
        assertEquals(2005, shadowOf(levels).resultIntent.getIntExtra("level", -1))
        assertEquals("KET Advanced", shadowOf(levels).resultIntent.getStringExtra("title"))
    }
}
