package com.dratavia.module.home

import android.content.Intent
import java.time.Duration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import backend.BackendServer
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.module.basic.application.BaseApplication
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Runs the work posted to the main thread, the next frame's layout included. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** Runs posted work until [done] holds, as the app's requests finish on other threads (10 s at most). */
fun waitUntil(what: String, shown: View? = null, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what" + (shown?.let { "; shown: " + texts(it) } ?: ""))
        Thread.sleep(50)
    }
}

/** Starts the app as after a consent (the modules' start that waits for it), then the main screen through the splash. */
fun startMain(): ActivityController<MainActivity> {
    BackendServer.start()
    AppSession.setPolicyInitialized(true)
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
    var found: T? = null
    waitUntil(type.simpleName) { found = find(supportFragmentManager); found?.view != null }
    return found!!
}

/** The activity that [action] starts (the app's passes through the splash screen aside). */
fun FragmentActivity.opens(action: () -> Unit): Intent {
    while (shadowOf(this).nextStartedActivity != null) Unit
    action()
    var next: Intent? = null
    waitUntil("a started activity") {
        next = shadowOf(this).nextStartedActivity
        while (next?.component?.className?.endsWith("SplashActivity") == true) next = shadowOf(this).nextStartedActivity
        next != null
    }
    return next!!
}

/** The texts of the text views under [view]. */
fun texts(view: View): List<String> =
    if (view is TextView) listOf(view.text.toString())
    else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else emptyList()

/** The text of the latest toast. */
fun lastToast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

