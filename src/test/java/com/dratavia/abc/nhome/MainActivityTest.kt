/*
 * Follows a start that already has consent from the splash to the main screen and checks its tabs
 * and home fragment. It then follows the main screen's pass back through the splash, where a
 * logged-out user is sent to login on the first pass and left alone on a second pass the same day.
 */
package com.dratavia.abc.nhome

import android.os.Looper
import android.view.View
import backend.BackendServer
import com.dratavia.ScreenText
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.module.home.home.HomeFragment
import com.dratavia.module.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun afterConsentTheSplashOpensTheMainTabs() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // With consent set and no login, the splash's first start goes to the main screen, not to
        // login.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        AppSettings.eyeTime = 0 // as in mainFromStart
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Idles so the home fragment's transaction has run before the fragments are checked.
        shadowOf(Looper.getMainLooper()).idle()
        ScreenText.save("main", main.window.decorView)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_tab_home).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_tab_mine).visibility)
        assertTrue(main.supportFragmentManager.fragments.any { it is HomeFragment })

        // The main screen passes through the splash again: a logged-out user is asked to log in once a day.
        val again = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, again.component!!.className)
        val first = Robolectric.buildActivity(SplashActivity::class.java, again).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        // The same intent again on the same day: the login prompt has already been shown, so
        // nothing starts.
        val second = Robolectric.buildActivity(SplashActivity::class.java, again).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
    }
}
