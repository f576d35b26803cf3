/*
 * Checks the phone bookshelf started directly, as the expand page's book tile starts it. It waits
 * for the type tabs and level tabs loaded from the test backend. It then checks the two level-A
 * stories, the first one's title and hidden VIP badge, and that clicking it starts a reader whose
 * url ends with that book's page.
 */
package com.dratavia.module.home.book.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.home.R
import com.dratavia.module.login.logInWithIssuedCode
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeBookActivityTest {
    @Test
    fun thePhoneBookshelfShowsTheBooksOfATypeAndLevelAndOpensTheReader() {
        BackendServer.start()
        // Consent is set before login and before the activity starts.
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345801")
        // as the expand page's picture-book tile starts it on a phone
        val books = Robolectric.buildActivity(HomeBookActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), HomeBookActivity::class.java)).setup().get()

        // The tabs fill asynchronously, so their count is polled before reading them.
        val types = books.findViewById<TabLayout>(R.id.homeBookTab)
        eventually("the book types", stepMs = 0) { types.tabCount.takeIf { it > 0 } }
        assertEquals(listOf("Stories", "Science"), (0 until types.tabCount).map { types.getTabAt(it)!!.text.toString() })
        // The level tab layout may not exist yet, hence the nullable lookup inside the poll.
        val levels = eventually("the level tabs", stepMs = 0) { books.findViewById<TabLayout>(R.id.homeBookListTab)?.takeIf { it.tabCount > 0 } }
        assertEquals(listOf("LA", "LB", "LC"), (0 until levels.tabCount).map { levels.getTabAt(it)!!.text.toString() })

        // Waits for exactly two laid-out cells, so child 0 is a real bound book.
        val shelf = eventually("the level-A stories", stepMs = 0) { books.findViewById<RecyclerView>(R.id.homeBookListDetailRv)?.takeIf { it.childCount == 2 } }
        val first = shelf.getChildAt(0)
        assertEquals("The Red Hen", first.findViewById<TextView>(R.id.homeBookCellTitle).text.toString())
        // GONE here marks the first book as not behind the VIP badge.
        assertEquals(View.GONE, first.findViewById<View>(R.id.homeBookCellVip).visibility)

        first.performClick()
        val reader = shadowOf(books).nextStartedActivity
        // Only the url's end is checked, since its base depends on the backend address.
        assertTrue(reader.getStringExtra("url")!!.endsWith("/book_b101.html"))
    }
}
