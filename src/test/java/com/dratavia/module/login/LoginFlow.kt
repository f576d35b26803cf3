package com.dratavia.module.login

import android.os.Looper
import android.view.View
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a phone does (consent given): the splash, then the main screen it opens. The eye-rest countdown
 * is off (the settings page's first choice) unless [eyeTime] picks one: while an endless animation plays (the KET
 * path's pulse), Robolectric runs frame after frame, each moving the clock on, so the main screen's 60-minute
 * countdown could end during its start in a test that is not about eye rest.
 */
fun mainFromStart(eyeTime: Int = 0): MainActivity {
    AppSession.setPolicyInitialized(true)
    AppSettings.eyeTime = eyeTime
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
}

/** Starts the app as a phone does (consent given) and follows it to the login pages the splash opens. */
fun openLoginFromStart(): LoginActivity {
    val main = mainFromStart()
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
