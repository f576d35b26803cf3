/*
 * Follows the start after consent through the main screen, the splash it starts again and the
 * login screen that splash opens. It then checks that the banner fragment tagged "banner" holds
 * three slides, and that its button brings up the login page. Each screen is built from the intent
 * its predecessor started.
 */
package com.dratavia.module.login.fragment

import android.os.Looper
import backend.BackendServer
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.R
import android.view.View
import com.dratavia.module.login.mainFromStart
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginBannerFragmentTest {
    @Test
    fun theDailyLoginPromptShowsThreeSlidesThenTheLoginPage() {
        BackendServer.start()
        val main = mainFromStart()
        // Runs the main thread's pending work before the activity the main screen started is read.
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(prompt).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val banner = login.supportFragmentManager.findFragmentByTag("banner") as LoginBannerFragment
        assertEquals(3, banner.requireView().findViewById<Banner<*, *>>(R.id.loginBanner).realCount)
        banner.requireView().findViewById<View>(R.id.loginBannerBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val page = login.getLoginFragment()!!
        // single() also fails when the login page holds no child fragment or more than one.
        assertTrue(page.childFragmentManager.fragments.single() is LoginCodeFragment)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginJump).visibility)
    }
}
