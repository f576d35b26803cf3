package com.dratavia.abc.speech

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.SpeechService
import com.dratavia.abc.module.step.StepApiClient
import com.dratavia.abc.nroom.lessonIntent
import com.dratavia.abc.nroom.openRoom
import com.dratavia.abc.nroom.readyForLesson
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog

/** A microphone that hears a steady voice-loud tone, in real time (16 kHz, 16-bit mono). */
object ToneMicrophone : ShadowAudioRecord.AudioRecordSource {
    private var sample = 0L
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
            val v = (8000 * sin(2 * Math.PI * 440 * sample++ / 16000)).toInt()
            audioData[i] = v.toByte(); audioData[i + 1] = (v shr 8).toByte()
        }
        return sizeInBytes
    }
}

@RunWith(RobolectricTestRunner::class)
class SpeechManagerTest {
    @Test
    fun aSpokenAnswerIsScoredByTheSpeechServiceReachesTheResumedRoomAndCountsOnceInTheLessonReport() {
        readyForLesson("13800000024")
        // An earlier visit stopped at scene 2 (the speaking scene): the room offers to resume there.
        PreferenceHelper.putString("${AppSession.getDrataviaId()}_cp_1_1_1_false", "2|0|0|${System.currentTimeMillis()}")
        val room = openRoom(lessonIntent("1_1_1"))

        eventually("the offer to resume", 20_000, stepMs = 200) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Both answers of the scene are judged and reported: the four engines of the template, then the iFlytek recognizer.
        val answers = { BackendServer.reports("pb").map { it["params"] as Map<*, *> }.associateBy { it["actionID"] } }
        eventually("both answers judged", 60_000, stepMs = 200) {
            answers().keys.containsAll(listOf("a31", "a32"))
        }
        assertEquals("100.0", answers()["a31"]!!["score"])
        // The app's own speech service and WeChat hear the answer (the hivoice engines score it once the room ends the recording).
        assertTrue(BackendServer.reports("speech").map { (it["params"] as Map<*, *>)["host"] }
            .containsAll(listOf("www.speechapp.example", "api.pr.weixin.qq.com")))
        eventually("the score", 20_000, stepMs = 200) { room.findViewById<TextView>(R.id.roomScore).text.toString().toInt() > 0 }
        // The recognizer's answer audio goes to the answers' COS bucket under the lesson.
        eventually("the answer audio uploaded", 20_000, stepMs = 200) { BackendServer.reports("cos").any { (it["params"] as Map<*, *>)["key"].toString().let { k -> k.startsWith("cos/course-wavs-your_app_id/1_1_1/") && k.endsWith(".wav") } } }
        // The lesson's report counts the two answers once each, not each intermediate result.
        val report = { runBlocking { StepApiClient.api.getEncourageReport("1_1_1", "step", 0L) }.data!! }
        eventually("the report of two answers", 20_000, { report() }, stepMs = 200) { report().let { it.totalNum == 2 && it.speechNum == 2 } }
    }

    @Test
    fun sessionsInARowEachFinishAndEachAnswerIsScoredOnItsOwnAudioWhileAQuietRoomSaysNothing() {
        BackendServer.start()
        AppSettings.currentTemplate = null
        /**
         * One session of the app's recorder (its own service and WeChat) hearing the microphones in turn, 1.5 s each: the
         * finished result and the services' final answers.
         */
        fun session(answers: List<String>, vararg microphones: ShadowAudioRecord.AudioRecordSource): Pair<SpeechCallBackBean, List<JSONObject>> {
            ShadowAudioRecord.setSource(microphones[0])
            val finished = AtomicReference<SpeechCallBackBean>()
            val start = System.currentTimeMillis()
            SpeechManager.getInstance().startRecognition(start, { if (it.isFinish) finished.set(it) }, null, answers,
                listOf(SpeechService("drataviaASR", null), SpeechService("wechatASE", null)), "{}", null, serverJudge = false)
            microphones.forEachIndexed { i, microphone ->
                ShadowAudioRecord.setSource(microphone)
                eventually<Boolean>("the recorder hearing the microphone for a while") { System.currentTimeMillis() - start > 1500L * (i + 1) }
            }
            AsrRecorder.instance.stop()
            val bean = eventually("the finished result of $answers", 20_000) { finished.get() }
            return bean to BackendServer.reports("speech").filter { it["time"] as Long >= start }.map { JSONObject((it["params"] as Map<*, *>)["answer"] as String) }
                .filter { it.optInt("is_end") == 1 || it.optInt("code") == 200 }
        }
        /** What a final answer says it heard: WeChat's text or the own service's result. */
        fun said(answer: JSONObject) = answer.optJSONObject("result")?.getString("text") ?: answer.getJSONObject("data").getString("result")
        // Two WeChat answers under one session, said and followed by a quiet moment: each is scored on all of its own audio.
        val (_, voiced) = session(listOf("green", "blue"), ToneMicrophone, QuietRoomMicrophone)
        val weChat = voiced.filter { it.has("is_end") }.associate { it.getJSONObject("result").let { r -> r.getJSONArray("words").optJSONObject(0)?.getString("word") to r.getInt("total_score") } }
        assertTrue(weChat.toString(), weChat.keys == setOf("green", "blue") && weChat.values.all { it >= 60 })

        // A quiet room: no service hears a word, and the answer is judged wrong.
        val (quiet, answers) = session(listOf("green", "blue"), QuietRoomMicrophone)
        assertEquals(listOf("", "", ""), answers.map(::said))
        val judged = AtomicReference<SpeechCallBackBean>()
        SpeechJudger({ judged.set(it) }, """{"answers":["green","blue"]}""", 0).judgeAsync(quiet, 1, emptyArray())
        assertFalse(JSONObject(eventually("the judgement") { judged.get() }.judgeNet).getJSONObject("data").getBoolean("isRight"))

        // A later session with other answers finishes too.
        assertEquals(listOf("seven", "seven"), session(listOf("seven"), ToneMicrophone).second.map(::said))
    }
}
