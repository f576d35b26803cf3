package com.dratavia

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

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
