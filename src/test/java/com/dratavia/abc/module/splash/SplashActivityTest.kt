/*
 * Covers the first start before privacy consent. The splash shows the policy dialog with three
 * tappable links in its text. It ignores confirm while the box is unticked, and once the box is
 * ticked and confirm is tapped it records consent and opens the main screen.
 */
package com.dratavia.abc.module.splash

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.dratavia.ScreenText
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.module.basic.dialog.DrataviaDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Before
    fun startBackend() {
        // Runs before each test, so the backend is up before any activity is built.
        BackendServer.start()
    }

    @Test
    fun firstStartAsksForConsentAndGoesOnOnlyWithTheBoxTicked() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Lets the dialog's fragment transaction run, so single() below finds exactly one dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = splash.supportFragmentManager.fragments.filterIsInstance<DrataviaDialog<*>>().single()
        // The dialog draws in its own window, so the activity's and the dialog's decor views are
        // both passed to capture all the text on screen.
        ScreenText.save("first-start", splash.window.decorView, dialog.requireDialog().window!!.decorView)
        val policy = dialog.requireView()
        val text = policy.findViewById<TextView>(R.id.appDialogPolicyText).text as Spanned
        // The policy text must hold exactly three ClickableSpan ranges; adding or merging links
        // changes this count.
        assertEquals(3, text.getSpans(0, text.length, ClickableSpan::class.java).size)

        policy.findViewById<View>(R.id.appDialogPolicyConfirm).performClick()
        // Confirm with the box unticked leaves consent unrecorded.
        assertFalse(AppSession.isPolicyInitialized())

        policy.findViewById<View>(R.id.appDialogPolicyCheckClick).performClick()
        policy.findViewById<View>(R.id.appDialogPolicyConfirm).performClick()
        // Idles the main looper so the work queued by the confirm has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppSession.isPolicyInitialized())
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
