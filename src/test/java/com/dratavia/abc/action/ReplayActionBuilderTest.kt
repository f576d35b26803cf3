/*
 * Records a replay of an ASR answer whose judged feedback holds a timeline with a second answer.
 * It then reads the scene back as JSON and checks that the retry is nested under that feedback.
 * Every call goes through the ReplayEngine singleton, and every reply goes into one queue read by
 * next(). Each next() therefore takes the reply of the call just before it.
 */
package com.dratavia.abc.action

import com.dratavia.abc.bean.pojo.Scene
import com.dratavia.core.AppSession
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rule the retries of a recorded answer rest on: the node index the batch hands back points at
 * the recorded feedback, so an answer given inside the judged feedback (a retry) is recorded there.
 */
@RunWith(RobolectricTestRunner::class)
class ReplayActionBuilderTest {
    private val results = LinkedBlockingQueue<String>()
    /**
     * A null reply becomes an empty string because LinkedBlockingQueue does not accept null.
     */
    private val reply: (String?, Long) -> Unit = { s, _ -> results.put(s ?: "") }
    /**
     * Waits up to ten seconds for a reply; a timeout gives null, and the !! fails the test at that
     * point.
     */
    private fun next() = results.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun aRetryInsideTheJudgedFeedbackIsRecordedUnderThatFeedback() {
        val engine = ReplayEngine.getInstance()
        engine.setScene(AppSession.getGson().fromJson("""{"sceneIndex":"2","timeline":{"links":[{"source":"0","target":"n1","delay":"0"}],
            "nodes":[{"actionsID":"n1","actions":[{"actionID":"a1","objectID":"Student_","actionType":"ASRandJudge_","detail":{"answer":"hello"}}]}]}}""", Scene::class.java))
        // The engine holds one reply at a time: the scene is set before anything is recorded, as in the room.
        engine.queryScene(reply)
        // Drains the first queryScene reply so that later next() calls line up with their own
        // calls.
        next()
        // Path of answer a1 in the scene: node 0, action 0.
        val path = ".timeline.nodes[0].actions[0]"
        engine.markStartTime()
        engine.addAction("MicroView", "ASR_REPLAY_BEGIN", """{"voiceUrl":"first.wav"}""", 0.0, null)
        // The judge asks again: its result runs a timeline with another answer.
        val judged = """{"resultInfo":{"score":40,"smileNum":1},"timeline":{"links":[{"source":"0","target":"j1","delay":"0"}],
            "nodes":[{"actionsID":"j1","actions":[{"actionID":"a2","objectID":"Student_","actionType":"ASRandJudge_","detail":{"answer":"hello"}}]}]}}"""
        engine.addBatch("MicroView", listOf("ASR_REPLAY_FEEDBACK"), listOf(judged), 0.0, path, "asr", reply)
        // The first batch replies with a node index. The retry path goes from a1 into its detail
        // timeline at that node, then into the feedback's detail timeline to answer a2 at node 0,
        // action 0. If the batch answers 1, the path ends
        // .detail.timeline.nodes[1].actions[0].detail.timeline.nodes[0].actions[0].
        val retry = "$path.detail.timeline.nodes[${next()}].actions[0].detail.timeline.nodes[0].actions[0]"
        engine.addAction("MicroView", "ASR_REPLAY_BEGIN", """{"voiceUrl":"second.wav"}""", 0.0, null)
        engine.addBatch("MicroView", listOf("ASR_REPLAY_FEEDBACK"), listOf("""{"resultInfo":{"score":100,"smileNum":3}}"""), 0.0, retry, "asr", reply)
        // Drains the second batch's reply before the final query.
        next()
        engine.queryScene(reply)

        // a1 as the queried scene now holds it, rewritten as a replay action.
        val answer = JSONObject(next()).getJSONObject("timeline").getJSONArray("nodes").getJSONObject(0).getJSONArray("actions").getJSONObject(0)
        assertEquals("ASRAndJudgeReplayAction_", answer.getString("actionType"))
        val recorded = answer.getJSONObject("detail").getJSONObject("timeline").getJSONArray("nodes")
        // Node 0 of the recorded timeline holds the first answer's audio; node 1 holds the
        // feedback.
        assertEquals("first.wav", recorded.getJSONObject(0).getJSONArray("actions").getJSONObject(0).getJSONObject("detail").getString("voiceUrl"))
        val feedback = recorded.getJSONObject(1).getJSONArray("actions").getJSONObject(0)
        assertEquals("ASR_REPLAY_FEEDBACK", feedback.getString("actionType"))
        val again = feedback.getJSONObject("detail").getJSONObject("timeline").getJSONArray("nodes").getJSONObject(0).getJSONArray("actions").getJSONObject(0)
        assertEquals("ASRAndJudgeReplayAction_", again.getString("actionType"))
        val retried = again.getJSONObject("detail").getJSONObject("timeline").getJSONArray("nodes")
        // The retry's own recorded timeline has the same layout: audio at node 0 and feedback at
        // node 1, here with score 100.
        assertEquals("second.wav", retried.getJSONObject(0).getJSONArray("actions").getJSONObject(0).getJSONObject("detail").getString("voiceUrl"))
        assertEquals(100, retried.getJSONObject(1).getJSONArray("actions").getJSONObject(0).getJSONObject("detail").getJSONObject("resultInfo").getInt("score"))
    }
}
