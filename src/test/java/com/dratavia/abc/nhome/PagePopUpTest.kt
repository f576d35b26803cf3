/*
 * Drives a logged-in start of the main screen under Robolectric and checks the welcome pop-up on
 * the home tab. It waits for the dialog, checks its confirm button's label and clicks it. It then
 * expects the welcome page to be open, a click report on the test backend, and the pop-up to be
 * gone. The backend is started and the policy marked as initialized before logging in and opening
 * the main screen.
 */
package com.dratavia.abc.nhome

import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.home.home.HomeFragment
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.module.login.mainFromStart
import com.dratavia.webPageFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagePopUpTest {
    @Test
    fun theHomePagesWelcomePopUpShowsAndItsButtonOpensItsPage() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912340044")
        val main = mainFromStart()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // Finds the pop-up by its confirm button rather than by dialog type alone, so other dialog
        // fragments on the home page are ignored; it returns null until the dialog's view exists.
        fun popUp() = home.childFragmentManager.fragments.filterIsInstance<DrataviaDialog<*>>()
            .firstOrNull { it.view?.findViewById<View>(R.id.dialog3NormalConfirm) != null }

        // The pop-up can take a while to appear, so this polls for up to 20 000 ms.
        eventually("the welcome pop-up", 20_000) { popUp() != null }
        val button = popUp()!!.requireView().findViewById<TextView>(R.id.dialog3NormalConfirm)
        assertEquals("Start", button.text.toString())
        button.performClick()

        eventually("its page opened") { webPageFrom(main, "welcome.html") != null }
        // A single trace report must name both the welcome card and a card click in its body; two
        // separate reports each holding one of them do not pass.
        eventually("the click traced") { BackendServer.reports("pb_trace").any { "ad_welcome" in it["body"].toString() && "card_click" in it["body"].toString() } }
        // After the click the dialog is expected to be dismissed, so the lookup finds no dialog
        // with that button.
        assertTrue(popUp() == null)
    }
}
