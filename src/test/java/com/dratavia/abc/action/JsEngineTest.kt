/*
 * Checks that two callback requests queued behind a busy script call each get their own result.
 * The temporary script busy-waits in wait and returns 'r' plus its argument from echo. The latch
 * counts both callbacks, and the map keyed by request shows any results that were swapped.
 */
package com.dratavia.abc.action

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsEngineTest {
    @Test
    fun twoQueuedRequestsEachGetTheirOwnResult() {
        val script = File.createTempFile("course", ".js").apply {
            writeText("function wait(ms) { var end = Date.now() + ms; while (Date.now() < end) {} }\nfunction echo(s) { return 'r' + s; }")
        }
        val engine = JsEngine(script.path)
        val results = ConcurrentHashMap<String, String>()
        val done = CountDownLatch(2)
        // The engine thread is busy, so both requests wait in its queue.
        engine.executeVoid("wait", 300)
        engine.requestCallback("echo", arrayOf("1")) { result, _ -> results["1"] = result.toString(); done.countDown() }
        engine.requestCallback("echo", arrayOf("2")) { result, _ -> results["2"] = result.toString(); done.countDown() }
        // The ten-second bound makes a lost callback fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(mapOf("1" to "r1", "2" to "r2"), results)
        engine.release()
    }
}
