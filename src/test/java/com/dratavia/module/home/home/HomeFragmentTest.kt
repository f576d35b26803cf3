/*
 * Checks the phone home page of a freshly started main screen. Once the activity cards show, it
 * reads the banner countdown, the training-camp price card and the theme card. It then taps
 * entries and inspects the Intent each tap starts through startedFrom. The teacher entry is tapped
 * twice, first logged out and then logged in, to show that its target depends on the session.
 */
package com.dratavia.module.home.home

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.dratavia.eventually
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.startMain
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.startedFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Test
    fun theHomePageShowsItsBannerAndPricedCardsAndOpensTheirPages() {
        val main = startMain().get()
        val home = main.fragment<HomeFragment>().requireView()
        // The cards load asynchronously, and the Title text reading Explore signals that the
        // page's data is in, so the checks below can read views directly.
        eventually("the activity cards", stepMs = 20) { home.findViewById<TextView>(R.id.Title).text == "Explore" }

        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.CountDownView).visibility)
        // The banner counts down the seed's two hours less the time gone by, whatever the time zone.
        val countDown = home.findViewById<View>(R.id.CountDownView)
        // Joins the three countdown fields with colons. Before they are filled, the result is
        // "::", which the next wait rules out.
        val shown = { listOf(R.id.Hour, R.id.Minute, R.id.Second).joinToString(":") { countDown.findViewById<TextView>(it).text } }
        eventually("the banner's countdown", stepMs = 20) { shown() != "::" }
        // Seconds of uptime so far bound how much of the countdown may already have run. For
        // example, 3 s of uptime lets the shown time lie between 7197 and 7200 seconds.
        val gone = SystemClock.uptimeMillis() / 1000
        // Parses HH:MM:SS into seconds, so 01:59:58 gives 3600 + 3540 + 58 = 7198. Any other shape
        // yields null, which fails the check below.
        val left = Regex("""(\d\d):([0-5]\d):([0-5]\d)""").matchEntire(shown())?.destructured?.let { (h, m, s) -> h.toLong() * 3600 + m.toLong() * 60 + s.toLong() }
        assertTrue("${shown()} for 7200 s less at most $gone s", left != null && left in 7200 - gone..7200)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.ClickContainer).visibility)
        val camp = home.findViewById<View>(R.id.PriceView1)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.TrainingCamp).visibility)
        assertEquals("Summer camp", camp.findViewById<TextView>(R.id.PriceTitle).text)
        assertEquals("99", camp.findViewById<TextView>(R.id.YearLyPriceActual).text)
        assertEquals("¥199", camp.findViewById<TextView>(R.id.PriceTicket).text)
        assertEquals("Animals", home.findViewById<TextView>(R.id.MajorTitle).text)

        // startedFrom returns the Intent that the tap launched. The !! fails the test when it
        // returns null.
        val howTo = startedFrom(main, null) { home.findViewById<View>(R.id.TakeLessonRelativeLayout).performClick() }!!
        assertTrue(howTo.getStringExtra("url")!!.endsWith("/how_to_use.html"))
        val theme = startedFrom(main, null) { home.findViewById<View>(R.id.Major).performClick() }!!
        assertTrue(theme.getStringExtra("url")!!.endsWith("/theme_animals.html"))
        // Contacting the teacher needs a login first.
        val login = startedFrom(main, null) { home.findViewById<View>(R.id.AddTeacherRelativeLayout).performClick() }!!
        // Only the target activity's class name is compared, not any extras.
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Logged in, the same tap opens the teacher's page.
        logInWithIssuedCode("13900000241")
        val teacher = startedFrom(main, null) { home.findViewById<View>(R.id.AddTeacherRelativeLayout).performClick() }!!
        // Only the end of the url is checked, so the host in front of it does not matter.
        assertTrue(teacher.getStringExtra("url")!!.endsWith("/contact_teacher.html"))
    }
}
