/*
 * Starts the app through the splash screen and switches to the expand tab. It checks the filter
 * tabs, the two theme cards with their buy marker hidden, and that the picture-book tile starts
 * HomeBookActivity. It then waits for the page's pop-up and takes the activity through pause,
 * stop, restart and resume. The view model must publish a new data object while the list still
 * shows two cards.
 */
package com.dratavia.module.home.expand

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.eventually
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.home.R
import com.dratavia.module.home.book.activity.HomeBookActivity
import com.dratavia.module.home.fragment
import com.dratavia.module.home.startMain
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpendFragmentTest {
    @Test
    fun theExpandTabShowsTheThemedCoursesAndOpensThePictureBooks() {
        val controller = startMain()
        val main = controller.get()
        // Checking the subject radio button is enough to switch to the expand page.
        main.findViewById<RadioButton>(com.dratavia.core.R.id.main_tab_subject).isChecked = true

        val expend = eventually("the expand page", stepMs = 0) { main.supportFragmentManager.fragments.filterIsInstance<ExpendFragment>().firstOrNull()?.view }
        val tabs = expend.findViewById<TabLayout>(R.id.homeExpendTab)
        eventually("the filter tabs", stepMs = 0) { tabs.tabCount.takeIf { it > 0 } }
        // Four filter tabs in this exact order.
        assertEquals(listOf("全部", "1", "2", "3"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val list = eventually("the theme cards", stepMs = 0) {
            expend.findViewById<RecyclerView>(R.id.homeExpendListRV)?.takeIf { it.childCount == 2 }
        }
        assertEquals("Animals", list.getChildAt(0).findViewById<TextView>(R.id.homeExpendItemTitle).text.toString())
        assertEquals("Food", list.getChildAt(1).findViewById<TextView>(R.id.homeExpendItemTitle).text.toString())
        // GONE means the first theme card shows no buy button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.homeExpendItemBuy).visibility)

        // Drains intents started during launch, so the next one read comes from the tile click.
        while (shadowOf(main).nextStartedActivity != null) Unit
        expend.findViewById<View>(R.id.homeExpendBook).performClick()
        assertEquals(HomeBookActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // With its pop-up up, the page comes back from the background and refilters its new data.
        val page = main.fragment<ExpendFragment>()
        // The refresh is exercised while the page's DrataviaDialog is showing.
        eventually("the page's pop-up", stepMs = 0) { page.childFragmentManager.fragments.any { it is DrataviaDialog<*> } }
        // A reference to the value held before the lifecycle round trip.
        val shown = page.viewModel.expendLiveData.value
        controller.pause().stop().restart().resume()
        // !== compares identity, so a new object is required even if its content is equal.
        eventually("the page's new data", stepMs = 0) { page.viewModel.expendLiveData.value !== shown }
        // The refiltered data still yields the two theme cards.
        assertEquals(2, list.childCount)
    }
}
