/*
 * Opens the main screen for a child already named Lily, grants seven lessons on the backend and
 * switches to the mine tab. It then checks the page: the name and fixed texts, the score and
 * promotion areas, the remaining-lessons count, and a settings list whose first row opens the
 * settings screen.
 */
package com.dratavia.abc.nhome.fragment

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.abc.set.SettingActivity
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.mainWithChild
import com.dratavia.shownTexts
import com.dratavia.startedFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneUserInfoFragmentTest {
    @Test
    fun theMineTabShowsTheChildCardScoresWithTheRemainingLessonsCourseItemsPromotionAndSettingRows() {
        val main = mainWithChild("13912340035", "Lily", gender = 1, birth = "2019-03-08")
        // The grant is made before the mine tab is opened, and the count shown below is expected
        // to be 7.
        BackendServer.grantLessons(AppSession.getDrataviaId().toInt(), 7)

        main.findViewById<RadioButton>(R.id.main_tab_mine).performClick()
        eventually("the mine page with the child's name") {
            main.supportFragmentManager.fragments.filterIsInstance<PhoneUserInfoFragment>()
                .any { it.view?.findViewById<TextView>(R.id.set_name_tv)?.text == "Lily" }
        }
        val page = main.supportFragmentManager.fragments.filterIsInstance<PhoneUserInfoFragment>().single().requireView()
        val rows = page.findViewById<LinearLayout>(R.id.contentContainer)
        // The content container must hold exactly one RecyclerView with three rows; waiting on
        // this makes sure the adapter is filled before the texts are read.
        eventually("the setting rows") { rows.childCount == 1 && (rows.getChildAt(0) as RecyclerView).adapter?.itemCount == 3 }
        val texts = page.shownTexts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Lily", "学习报告", "我的礼物")))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.scoreContainer).visibility)
        // Label and number are joined with a space so that both are checked in one assertion; with
        // 7 lessons granted the expected result is the label followed by 7.
        assertEquals("剩余节数 7", page.findViewById<TextView>(R.id.titleText1).text.toString() + " " + page.findViewById<TextView>(R.id.numText1).text)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.promotionContainer).visibility)

        val list = rows.getChildAt(0) as RecyclerView
        // Robolectric does not lay out this list by itself, so it is measured at exactly 1080 wide
        // and at most 1920 tall, then laid out; this creates its first row as a child view that
        // can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        list.getChildAt(0).performClick()
        eventually("the settings opened") { startedFrom(main, SettingActivity::class.java) != null }
    }
}
