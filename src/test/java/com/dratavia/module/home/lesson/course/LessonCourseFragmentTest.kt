/*
 * Walks the phone course page of a logged-in account against the local backend through several
 * card states. First come today's cards, the current one open and the next one locked. A tap on
 * the locked card only toasts, and more cards are loaded through the view model. A finished lesson
 * is announced by a local broadcast and refetched on resume. Last, a show card counts down once a
 * second and stops when the activity is destroyed. The card helper returns a view only when its
 * title matches, so each lookup also works as a wait condition.
 */
package com.dratavia.module.home.lesson.course

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.core.AppSettings
import com.dratavia.eventually
import com.dratavia.latestToastText
import com.dratavia.module.basic.view.BasicStarView
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.idle
import com.dratavia.module.home.startMain
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.startedFrom
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LessonCourseFragmentTest {
    @Test
    fun myCourseShowsDatedLessonCardsLoadsMoreRefreshesACardAfterItsLessonAndCountsDownAShowCard() {
        BackendServer.start()
        logInWithIssuedCode("13900000015")
        val controller = startMain()
        val main = controller.get()
        main.selectTab(1)
        val cards = main.fragment<LessonCourseFragment>().requireView().findViewById<RecyclerView>(R.id.homeLessonCourseRV)
        fun card(position: Int, title: String): View? {
            cards.scrollToPosition(position)
            // Scrolling only requests a layout. Idling the looper lets RecyclerView bind the
            // position before findViewByPosition is asked.
            idle()
            return cards.layoutManager!!.findViewByPosition(position)?.takeIf { it.findViewById<TextView>(R.id.homeItemCardLessonTitle)?.text == title }
        }
        eventually("today's cards", stepMs = 20) { card(1, "My Name") != null && card(0, "Hello!") != null }

        // The current lesson is open and marked; the next one stays locked until it is learned.
        assertEquals(View.VISIBLE, card(0, "Hello!")!!.findViewById<View>(R.id.homeItemCardLessonBubble).visibility)
        assertEquals(View.GONE, card(0, "Hello!")!!.findViewById<View>(R.id.homeItemCardLessonSmallImage).visibility)
        assertEquals(View.VISIBLE, card(1, "My Name")!!.findViewById<View>(R.id.homeItemCardLessonSmallImage).visibility)

        card(1, "My Name")!!.performClick()
        idle()
        // The tap on the locked card answers with a toast that names the lesson before it.
        assertEquals("请先完成上一课「Hello!」", latestToastText())
        // Tapping the open card starts a page that carries the lesson id as its cid extra.
        assertEquals("1_1_1", startedFrom(main, null) { card(0, "Hello!")!!.performClick() }!!.getStringExtra("cid"))

        // Calling reload(1) on the view model brings in further cards, and a third one, Colours,
        // then appears at position 2.
        main.fragment<LessonCourseFragment>().viewModel.reload(1)
        eventually("the next cards", stepMs = 20) { card(2, "Colours") != null }

        // A finished lesson tells the page its card changed; on return the card is fetched again.
        AppSettings.api.lessonFinish("1_1_1", 3, System.currentTimeMillis() / 1000, "1", 30).blockingFirst()
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("com.dratavia.abc.huawei.lesson.card").putExtra("cid", "1_1_1"))
        idle()
        controller.pause().resume()
        eventually("the refreshed cards", stepMs = 20) { card(0, "Hello!")!!.findViewById<BasicStarView>(R.id.homeItemCardLessonStar).getStars() == 3 }
        // With Hello! learned, My Name is no longer locked, so its small image goes from visible
        // to gone.
        assertEquals(View.GONE, card(1, "My Name")!!.findViewById<View>(R.id.homeItemCardLessonSmallImage).visibility)

        // A show card whose lesson starts in ten seconds ticks its title once a second, until the screen goes.
        val page = main.fragment<LessonCourseFragment>()
        // Replaces the whole list with one copy of the first card, turned into a show card that
        // starts 110 - 100 = 10 after its system time. Its title then holds the seconds left.
        page.viewModel.courseCards.value = listOf(page.viewModel.courseCards.value!!.first().copy(type = "show", systemTime = 100, startTime = 110))
        cards.scrollToPosition(0)
        idle()
        val title = cards.layoutManager!!.findViewByPosition(0)!!.findViewById<TextView>(R.id.homeItemCardShowTitle)
        // The starting value is read back rather than fixed at 10, so the checks depend only on
        // how many ticks pass.
        val seconds = title.text.toString().toInt()
        // 2500 ms of main-looper time holds two one-second ticks, so the title drops by exactly 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals("${seconds - 2}", title.text.toString())
        controller.pause().stop().destroy()
        // The same 2500 ms that took 2 off before must now leave the number unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals("${seconds - 2}", title.text.toString())
    }
}
