/*
 * Runs the home page under a landscape tablet configuration, where the main screen holds
 * HomePadFragment. It waits until the content and the animated activity icon are visible. It then
 * checks the countdown total against how long the test has run, and checks the marquee's text.
 * Finally it taps the icon and both banner images, waiting each time for a web page Intent with
 * the expected path.
 */
package com.dratavia.module.home.home

import android.content.Intent
import android.os.SystemClock
import android.view.View
import com.dratavia.eventually
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.startMain
import com.dratavia.shownTexts
import com.dratavia.webPageFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class HomePadFragmentTest {
    @Test
    fun thePadHomePageShowsTheBannerCountdownAndMarqueeAndItsActivityIconOpensTheActivityPage() {
        // Taken before the main screen starts, so the elapsed seconds below cover the whole wait
        // for the backend's answer.
        val start = SystemClock.uptimeMillis()
        val main = startMain().get()
        val home = main.fragment<HomePadFragment>().requireView()
        val icon = home.findViewById<View>(R.id.lottieAnimationView)
        eventually("the banners and the activity icon") {
            home.findViewById<View>(R.id.homeHomeContent).visibility == View.VISIBLE && icon.visibility == View.VISIBLE
        }
        // the first banner's offer ends two hours after the backend answered, counted down on the app's clock
        val countdown = home.findViewById<HomeCountdownView>(R.id.homeHomeCountdown)
        assertEquals(View.VISIBLE, countdown.visibility)
        val elapsed = ((SystemClock.uptimeMillis() - start) / 1000).toInt()
        // After 5 s elapsed, getAllTime must lie in 7193..7200. The two seconds below the elapsed
        // count are slack.
        assertTrue("${countdown.getAllTime()} after $elapsed s", countdown.getAllTime() in 7200 - elapsed - 2..7200)
        assertEquals(listOf("Lily finished a lesson"), home.findViewById<View>(R.id.homeHomeScrollbar).shownTexts())

        icon.performClick()
        var page: Intent? = null
        // webPageFrom is polled until it returns an Intent for the activity page.
        eventually("the activity page") { page = webPageFrom(main, "/activity.html"); page != null }

        // the main banners open their pages
        home.findViewById<View>(R.id.homeHomeImage1).performClick()
        // Here the lambda yields an Intent or null instead of a Boolean, and the wait goes on
        // until the banner's page Intent is found.
        eventually("the first banner's page") { webPageFrom(main, "/banner_songs.html") }
        home.findViewById<View>(R.id.homeHomeImage2).performClick()
        eventually("the second banner's page") { webPageFrom(main, "/banner_books.html") }
    }
}
