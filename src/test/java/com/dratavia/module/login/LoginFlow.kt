package com.dratavia.module.login

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app as a phone does (consent given) and follows it to the login pages the splash opens. */
fun openLoginFromStart(): LoginActivity {
    AppSession.setPolicyInitialized(true)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    val again = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    val intent = shadowOf(again).nextStartedActivity
    assertEquals(LoginActivity::class.java.name, intent.component!!.className)
    val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    idleMain()
    // the splash's login may be skipped: it opens on the banner, whose button leads to the login pages
    login.findViewById<View>(R.id.loginBannerBtn).performClick()
    idleMain()
    return login
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Polls [condition] for up to 10 s, running the main looper's posted work between tries. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        idleMain()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}

/** The text of the latest toast (the app's DToast shows its text in a TextView). */
fun lastToast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
