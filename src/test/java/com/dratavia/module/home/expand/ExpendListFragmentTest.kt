/*
 * Drives the expand page of a Robolectric main screen against the local BackendServer. It logs an
 * account in, records a bought theme, switches to the subject tab, and waits for ExpendFragment
 * and its four-tab TabLayout. A local helper selects a tab by label, waits for that tab's resumed
 * list page, and reads each laid-out row's title, adding a bought suffix.
 */
package com.dratavia.module.home.expand

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.home.R
import com.google.android.material.tabs.TabLayout
import com.dratavia.module.home.mainScreen
import com.dratavia.module.login.logInWithIssuedCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A level tab of the expand page keeps the themed courses whose level list holds that level; "全部" keeps them all; a theme the account bought shows bought. */
@RunWith(RobolectricTestRunner::class)
class ExpendListFragmentTest {
    @Test
    fun aLevelTabKeepsTheThemesOfThatLevel() {
        BackendServer.start()
        logInWithIssuedCode("13900000252")
        // Recorded before the main screen starts, so the account already owns Animals when the
        // lists first load.
        BackendServer.buyTheme(AppSession.getDrataviaId().toInt(), "Animals")
        val main = mainScreen()
        main.findViewById<RadioButton>(com.dratavia.core.R.id.main_tab_subject).isChecked = true
        val expend = eventually("the expand page", stepMs = 0) { main.supportFragmentManager.fragments.filterIsInstance<ExpendFragment>().firstOrNull() }
        val tabs = eventually("the filter tabs", stepMs = 0) { expend.view?.findViewById<TabLayout>(R.id.homeExpendTab)?.takeIf { it.tabCount == 4 } }

        fun titlesOf(type: String): List<String> {
            // The index comes from this fixed label order, so "3" selects index 3. A label outside
            // the list gives -1, getTabAt returns null, and the !! fails the test.
            tabs.getTabAt(listOf("全部", "1", "2", "3").indexOf(type))!!.select()
            val page = eventually("the page of $type", stepMs = 0) {
                // The child fragment manager can hold several list pages at once, so the page is
                // matched by its type argument and by being resumed.
                expend.childFragmentManager.fragments.filterIsInstance<ExpendListFragment>().firstOrNull { it.arguments?.getString("type") == type && it.isResumed }?.view
            }
            val list = page.findViewById<RecyclerView>(R.id.homeExpendListRV)
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.homeExpendItemTitle).text.toString() +
                (if (list.getChildAt(it).findViewById<View>(R.id.homeExpendItemBuy).visibility == View.VISIBLE) " (bought)" else "") }
        }
        // titlesOf runs again on each try and reselects the tab every time, until the row count
        // the takeIf asks for is reached.
        assertEquals(listOf("Animals (bought)", "Food"), eventually("all themes", stepMs = 0) { titlesOf("全部").takeIf { it.size == 2 } })
        assertEquals(listOf("Animals (bought)"), eventually("level 1", stepMs = 0) { titlesOf("1").takeIf { it.isNotEmpty() } })
        assertEquals(listOf("Food"), eventually("level 3", stepMs = 0) { titlesOf("3").takeIf { it.isNotEmpty() } })
    }
}
