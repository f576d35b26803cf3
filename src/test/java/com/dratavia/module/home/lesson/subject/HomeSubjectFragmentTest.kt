/*
 * Logs an account in on a tablet, records Animals as bought, and opens the third main tab. The
 * theme list's first tab should show only bought themes and its second tab the others. It then
 * taps the not-bought theme and expects an Intent whose url ends in that theme's page.
 */
package com.dratavia.module.home.lesson.subject

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.startMain
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.startedFrom
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class HomeSubjectFragmentTest {
    @Test
    fun themeLessonsAreListedAsBoughtAndNotBoughtAndOpenTheirPage() {
        BackendServer.start()
        logInWithIssuedCode("13900000018")
        BackendServer.buyTheme(AppSession.getDrataviaId().toInt(), "Animals")
        val main = startMain().get()
        main.selectTab(2)
        val subject = main.fragment<HomeSubjectFragment>().requireView()
        val cards = subject.findViewById<RecyclerView>(R.id.homeLessonSubjectRV)
        // Reads the English titles of the rows currently laid out, in order.
        fun titles() = (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.homeItemSubjectTitleEN).text.toString() }
        // The list loads asynchronously, so its contents are polled until they equal exactly the
        // bought theme.
        eventually("the bought themes", stepMs = 20) { titles() == listOf("Animals") }

        // getTabAt(1) is the second tab, which switches the list to the themes not bought.
        subject.findViewById<TabLayout>(R.id.homeLessonSubjectTL).run { selectTab(getTabAt(1)) }
        eventually("the themes not bought", stepMs = 20) { titles() == listOf("Food") }
        val page = startedFrom(main, null) { cards.getChildAt(0).performClick() }!!
        // Only the url's end is checked, so whatever precedes the page name does not matter.
        assertTrue(page.getStringExtra("url")!!.endsWith("/theme_2.html"))
    }
}
