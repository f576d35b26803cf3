package com.dratavia

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dratavia.module.basic.dialog.DrataviaDialog
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Polls [value] until it gives true or a value other than null and false, and returns that; fails after [timeoutMs].
 * Between tries the main looper's clock moves on by [stepMs] (0: only the work already due runs, the clock stays),
 * while the app's other threads go on in real time. [seen] tells on failure what was there instead.
 */
fun <T> eventually(what: String, timeoutMs: Long = 10_000, seen: () -> Any? = { null }, stepMs: Long = 50, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)) else shadowOf(Looper.getMainLooper()).idle()
        value()?.takeIf { it != false }?.let { return it }
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what" + (seen()?.let { ", seeing $it" } ?: ""))
        Thread.sleep(50)
    }
}

/** The text of the latest toast; the app's toasts (DToast) show it in their own view, a text or a layout holding one. */
fun latestToastText(): String? {
    fun find(v: View?): TextView? = v as? TextView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(ShadowToast.getLatestToast()?.view)?.text?.toString()
}

/** Taps the view [id] in the app's dialog on [activity] that shows it. */
fun tapInDialog(activity: FragmentActivity, id: Int) {
    eventually("a dialog with the view") {
        activity.supportFragmentManager.fragments.filterIsInstance<DrataviaDialog<*>>().lastOrNull { it.view?.findViewById<View>(id) != null }
    }.requireView().findViewById<View>(id).performClick()
}

/** The texts shown in a view tree, in order. */
fun View.shownTexts(): List<String> {
    if (!isShown) return emptyList()
    val own = if (this is TextView && text.isNotBlank()) listOf(text.toString()) else emptyList()
    return own + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).shownTexts() } else emptyList()
}

/**
 * The next activity of class [cls] (of any class but the splash screen's when null) that [activity] started, skipping
 * the others; null if none. With [action], the starts before it are dropped, it runs, and its start is waited for.
 */
fun startedFrom(activity: android.app.Activity, cls: Class<*>?, action: (() -> Unit)? = null): android.content.Intent? {
    fun wanted(intent: android.content.Intent) = intent.component?.className.let { if (cls == null) it?.endsWith("SplashActivity") != true else it == cls.name }
    if (action == null) return nextStarted(activity, ::wanted)
    while (shadowOf(activity).nextStartedActivity != null) Unit
    action()
    return eventually("a started activity", stepMs = 20) { nextStarted(activity, ::wanted) }
}

/** The next web page [activity] opened (route app/web) whose url contains [part], skipping other starts; null if none. */
fun webPageFrom(activity: android.app.Activity, part: String): android.content.Intent? =
    nextStarted(activity) { it.getStringExtra("url")?.contains(part) == true }

private fun nextStarted(activity: android.app.Activity, wanted: (android.content.Intent) -> Boolean): android.content.Intent? {
    while (true) {
        val next = shadowOf(activity).nextStartedActivity ?: return null
        if (wanted(next)) return next
    }
}
