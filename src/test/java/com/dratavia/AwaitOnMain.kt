package com.dratavia

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper until [done] holds (the app's coroutines and Rx work on other threads), failing after
 * [timeoutMs]. Each round moves the looper's clock on by [stepMs], so the app's delays and the players advance.
 */
fun awaitOnMain(what: String, timeoutMs: Long = 10_000, stepMs: Long = 50, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}
