package com.dratavia.abc.action

import com.dratavia.abc.bean.AE
import com.dratavia.abc.bean.pojo.Timeline
import com.dratavia.core.AppSession
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkSchedulerTest {
    private val handed = CopyOnWriteArrayList<AE>()
    private val delays = CopyOnWriteArrayList<Long>()
    private val finished = AtomicInteger()

    private fun waitFor(count: Int) {
        val deadline = System.currentTimeMillis() + 5000
        while (handed.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.sleep(50)
    }

    private fun finish(actionID: String) = handed.first { it.action.actionID == actionID }.let { it.actionEngine.finishAction(it.action) }

    @Test
    fun nodesRunAlongTheLinksAndTheTimelineEndsWhenEveryLinkHasRun() {
        // 0 -> n1 (two actions) -> n2 (after 1500.7 ms, kept as 1500) -> end; a second start 0 -> n3.
        val timeline = AppSession.getGson().fromJson("""{
            "links": [{"source": "0", "target": "n1", "delay": "0"}, {"source": "n1", "target": "n2", "delay": "1500.7"},
                      {"source": "0", "target": "n3", "delay": "20"}],
            "nodes": [{"actionsID": "n1", "actions": [{"actionID": "a", "knowledge": []}, {"actionID": "b", "knowledge": []}]},
                      {"actionsID": "n2", "actions": [{"actionID": "c", "knowledge": []}]},
                      {"actionsID": "n3", "actions": [{"actionID": "d", "knowledge": []}]}]}""", Timeline::class.java)
        LinkScheduler(timeline, "scene", 0, { ae, delay -> handed += ae; delays += delay }, { finished.incrementAndGet() })

        // Both links from 0 start at once; n1's actions carry their place in the timeline.
        waitFor(3)
        assertEquals(setOf("a", "b", "d"), handed.map { it.action.actionID }.toSet())
        assertEquals("scene.timeline.nodes[0].actions[1]", handed.first { it.action.actionID == "b" }.action.jsonPath)
        assertEquals(20L, delays[handed.indexOfFirst { it.action.actionID == "d" }])

        // n2 waits until every action of n1 has finished.
        finish("a")
        waitFor(4)
        assertEquals(3, handed.size)
        finish("b")
        waitFor(4)
        assertEquals("c", handed[3].action.actionID)
        assertEquals(1500L, delays[3])

        // The end of one branch is not the end of the timeline: that waits for n3 as well.
        finish("c")
        Thread.sleep(100)
        assertEquals(0, finished.get())
        finish("d")
        Thread.sleep(100)
        assertEquals(1, finished.get())
    }
}
