package com.dratavia

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Idles the main looper until [value] gives a non-null result (the app's coroutines and Rx run on other threads). */
fun <T> pollUntil(what: String, timeoutMs: Long = 10_000, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/** The text of the latest toast; the app's toasts (DToast) show it in their own view. */
fun latestToastText(): String? = ShadowToast.getLatestToast()?.let { (it.view as? TextView)?.text?.toString() }
