package com.dratavia.module.home.lesson.subject

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.opens
import com.dratavia.module.home.startMain
import com.dratavia.module.home.waitUntil
import com.dratavia.module.login.logInWithIssuedCode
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
        fun titles() = (0 until cards.childCount).map { cards.getChildAt(it).findViewById<TextView>(R.id.homeItemSubjectTitleEN).text.toString() }
        waitUntil("the bought themes") { titles() == listOf("Animals") }

        subject.findViewById<TabLayout>(R.id.homeLessonSubjectTL).run { selectTab(getTabAt(1)) }
        waitUntil("the themes not bought") { titles() == listOf("Food") }
        val page = main.opens { cards.getChildAt(0).performClick() }
        assertTrue(page.getStringExtra("url")!!.endsWith("/theme_2.html"))
    }
}
