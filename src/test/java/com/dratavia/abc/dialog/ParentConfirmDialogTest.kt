/*
 * Walks the parent gate on the Mine tab with parent control turned on in the current template. A
 * wrong answer keeps the pager off page 3, and closing the gate leaves the tab unchecked. A right
 * answer opens page 3. Afterwards, going home and back to Mine reaches page 3 with no gate shown.
 */
package com.dratavia.abc.dialog

import android.view.View
import android.widget.RadioButton
import androidx.viewpager2.widget.ViewPager2
import backend.BackendServer
import com.dratavia.abc.view.parent.answer
import com.dratavia.abc.view.parent.gate
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.module.login.mainFromStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentConfirmDialogTest {
    @Test
    fun theMineTabLetsAnAdultThroughKeepsAChildOutAndAsksOncePerCycle() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912340042")
        val main = mainFromStart()
        eventually("the template") { AppSettings.currentTemplate != null }
        // Turns parent control on in the loaded template, so it can only be done after the
        // template exists.
        AppSettings.currentTemplate!!.parentControl = 1
        val mine = main.findViewById<RadioButton>(R.id.main_tab_mine)
        val pager = main.findViewById<ViewPager2>(R.id.mainViewPager)
        // The ParentConfirmDialog whose view exists; singleOrNull gives null when there is none
        // and also when there is more than one.
        fun shownGate() = main.supportFragmentManager.fragments.filterIsInstance<ParentConfirmDialog>().singleOrNull { it.view != null }

        mine.performClick()
        eventually("the gate") { shownGate() != null }
        shownGate()!!.requireView().gate().answer(right = false)
        // Page 3 is the Mine page, as the check after a right answer shows.
        assertNotEquals(3, pager.currentItem)
        shownGate()!!.requireView().findViewById<View>(R.id.parent_close).performClick()
        eventually("the gate closed") { shownGate() == null }
        assertFalse(mine.isChecked)

        mine.performClick()
        eventually("the gate again") { shownGate() != null }
        shownGate()!!.requireView().gate().answer(right = true)
        eventually("the mine page") { pager.currentItem == 3 && shownGate() == null }
        assertTrue(mine.isChecked)

        main.findViewById<RadioButton>(R.id.main_tab_home).performClick()
        assertEquals(0, pager.currentItem)
        mine.performClick()
        assertEquals(3, pager.currentItem)
        // After one pass the tap switches straight to page 3 without a gate.
        assertEquals(null, shownGate())
    }
}
