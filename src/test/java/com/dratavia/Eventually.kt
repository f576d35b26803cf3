package com.dratavia

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dratavia.module.basic.dialog.DrataviaDialog
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Polls [condition], letting the main looper's clock move on with the real one between tries, until it holds or [timeoutMs] passes. */
fun eventually(what: String, timeoutMs: Long = 10_000, seen: () -> Any? = { null }, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what" + (seen()?.let { ", seeing $it" } ?: ""))
        Thread.sleep(50)
    }
}

/** Taps the view [id] in the app's dialog on [activity] that shows it. */
fun tapInDialog(activity: FragmentActivity, id: Int) {
    eventually("a dialog with the view") {
        activity.supportFragmentManager.fragments.filterIsInstance<DrataviaDialog<*>>().any { it.view?.findViewById<View>(id) != null }
    }
    activity.supportFragmentManager.fragments.filterIsInstance<DrataviaDialog<*>>()
        .last { it.view?.findViewById<View>(id) != null }.requireView().findViewById<View>(id).performClick()
}

/** The texts shown in a view tree, in order. */
fun View.shownTexts(): List<String> {
    if (!isShown) return emptyList()
    val own = if (this is TextView && text.isNotBlank()) listOf(text.toString()) else emptyList()
    return own + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).shownTexts() } else emptyList()
}

/** The next activity of class [cls] that [activity] started, skipping the others it started before; null if none. */
fun startedFrom(activity: android.app.Activity, cls: Class<*>): android.content.Intent? {
    while (true) {
        val next = shadowOf(activity).nextStartedActivity ?: return null
        if (next.component?.className == cls.name) return next
    }
}

/** The next web page [activity] opened (route app/web) whose url contains [part], skipping other starts; null if none. */
fun webPageFrom(activity: android.app.Activity, part: String): android.content.Intent? {
    while (true) {
        val next = shadowOf(activity).nextStartedActivity ?: return null
        if (next.getStringExtra("url")?.contains(part) == true) return next
    }
}
