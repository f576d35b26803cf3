package com.dratavia

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Idles the main looper until [value] gives a non-null result (the app's coroutines and Rx run on other threads).
 * With [clockMs] the main looper's clock also moves on that much per try, so the app's delayed main-thread work runs.
 */
fun <T> pollUntil(what: String, timeoutMs: Long = 10_000, clockMs: Long = 0, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        if (clockMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs)) else shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/** The text of the latest toast; the app's toasts (DToast) show it in their own view. */
fun latestToastText(): String? = ShadowToast.getLatestToast()?.let { (it.view as? TextView)?.text?.toString() }
