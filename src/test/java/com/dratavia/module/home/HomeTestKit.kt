package com.dratavia.module.home

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import com.dratavia.eventually
import com.dratavia.module.home.lesson.view.LevelViewPager
import java.time.Duration
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import backend.BackendServer
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.module.basic.application.BaseApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the work posted to the main thread, the next frame's layout included. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** The backend up and consent given, with the eye-rest countdown off as in mainFromStart. */
private fun consented() {
    BackendServer.start()
    AppSession.setPolicyInitialized(true)
    AppSettings.eyeTime = 0
}

/** The main screen built directly, without the splash, after [consented]. */
fun mainScreen(): MainActivity {
    consented()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Starts the app as after a consent (the modules' start that waits for it), then the main screen through the splash. */
fun startMain(): ActivityController<MainActivity> {
    consented()
    BaseApplication.modules?.forEach { it.createWhenConfirm(BaseApplication.context, BaseApplication.isMainProcess) }
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** The shown fragment of type [T], nested at any depth. */
inline fun <reified T : Fragment> FragmentActivity.fragment(): T = fragment(T::class.java)

fun <T : Fragment> FragmentActivity.fragment(type: Class<T>): T {
    fun find(fm: FragmentManager): T? = fm.fragments.filterIsInstance(type).firstOrNull()
        ?: fm.fragments.firstNotNullOfOrNull { if (it.isAdded) find(it.childFragmentManager) else null }
    return eventually(type.simpleName, stepMs = 20) { find(supportFragmentManager)?.takeIf { it.view != null } }
}

/** Taps the level card [index] as a finger does, once the level list has laid out its [count] cards. */
fun LevelViewPager.tapLevel(index: Int, count: Int) {
    eventually("the levels", stepMs = 20) { childCount == count && getChildAt(index).width > 0 }
    val card = Rect().also { getChildAt(index).getGlobalVisibleRect(it) }
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, card.exactCenterX(), card.exactCenterY(), 0))
}
