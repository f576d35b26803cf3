package com.dratavia.main_course

import android.app.Activity
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.extensions.buildRouteIntent
import com.dratavia.abc.module.step.StepApiClient
import com.dratavia.abc.speech.SilentMicrophone
import com.dratavia.core.AppSession
import com.dratavia.core.SuperDialog
import com.dratavia.eventually
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.shownTexts
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CourseActivityTest {
    private fun cocosCalls(method: String) =
        ShadowLog.getLogsForTag("Cocos2dxJSBridge").filter { it.msg.contains("cc.pt.$method(") }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // The clock moves on with the wait, so frames are drawn and the main thread's posts waiting behind them run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    @Test
    fun theCocosCourseIsSignedInRunsVoiceEvaluationAndReturnsItsResult() {
        BackendServer.start()
        logInWithIssuedCode("13912340025")
        speakIntoMicrophone()
        // The display draws a frame only as its clock moves on (the course screen's frame monitor asks for one after each).
        ShadowChoreographer.setPaused(true)
        // The intent CourseStepActivity builds for a Cocos lesson.
        val cid = "1_1_1"
        val lesson = runBlocking { StepApiClient.api.getLessonDetail(cid) }
        val courseUrl = EventTracker.baseUrl + "/course_v2/course/lesson/lesson?cid=$cid"
        val step = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val intent = step.buildRouteIntent("app/cocos", "course" to AppSession.getGson().toJson(lesson.lesson),
            "testIndex" to AppSession.getMode(), "course_url" to courseUrl)
        val activity = Robolectric.buildActivity(CourseActivity::class.java, intent).setup().get()

        // The course script asks for its lesson info and fetches the course with it: the backend accepts its signature.
        val info = JSONObject(CourseActivity.lessonInfo(""))
        assertEquals(courseUrl, info.getString("courseUrl"))
        val signed = info.getString("courseUrl") + "&putaoid=" + info.getString("putaoid") + "&ts=" + info.getLong("ts") +
            "&sign=" + info.getString("sign") + "&uuid=" + info.getString("deviceUUID") + "&token=" + info.getString("token")
        val body = OkHttpClient().newCall(Request.Builder().url(signed).build()).execute().body()!!.string()
        assertEquals(200, JSONObject(body).getInt("code"))
        assertEquals(cid, JSONObject(body).getJSONObject("lesson").getString("cid"))

        // Voice evaluation: the microphone's volume reaches the course, and once the child falls silent the answer ends
        // finished by itself, vadEOF seconds later.
        val question = { answer: String -> """{"answers":["$answer"],"speechServers":["drataviaASR"],"vadEOF":1.5}""" }
        val results = { cocosCalls("onResultForSpeechServer").map { it.msg } }
        val finished = { result: String -> result.contains("\"isFinished\":1") }
        CourseActivity.startVoiceServerWithJsonParam(question("hello"))
        waitFor("the voice volume") { cocosCalls("onVoiceVolumeValue").isNotEmpty() }
        val spoken = System.currentTimeMillis()
        waitFor("the child speaking for a while") { System.currentTimeMillis() - spoken > 1500 }
        ShadowAudioRecord.setSource(SilentMicrophone)
        val silent = System.currentTimeMillis()
        waitFor("the finished answer") { results().any(finished) }
        assertTrue(System.currentTimeMillis() - silent >= 1500)
        // The next question, with another answer and met with silence, hears only itself: none of the previous answer
        // ends it, and it ends finished when the course stops it.
        val answered = results().size
        CourseActivity.startVoiceServerWithJsonParam(question("goodbye"))
        waitFor("the next question's first result") { results().size > answered }
        assertTrue(results().drop(answered).none(finished))
        CourseActivity.stopVoiceServer("")
        waitFor("the next question's finished answer") { results().drop(answered).any(finished) }
        shadowOf(Looper.getMainLooper()).idle()
        val broadcasts = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).broadcastIntents.map { it.action }
        val paused = broadcasts.indexOf("com.dratavia.abc.huawei.download.pause")
        assertTrue(paused >= 0 && paused < broadcasts.indexOf("com.dratavia.abc.huawei.download.resume"))

        // The course ends: its result goes back to the caller.
        CourseActivity.learnFinish("""{"finish":1,"startTime":1700000000,"fastForward":0}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1700000000L, shadowOf(activity).resultIntent.getLongExtra("startTime", 0))
    }

    @Test
    fun openedWithoutACourseItSaysTheCourseFailedToLoad() {
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(CourseActivity::class.java).setup().get()
        val texts = { activity.supportFragmentManager.fragments.filterIsInstance<SuperDialog>().flatMap { it.view?.shownTexts().orEmpty() } }
        eventually("the load-failure dialog", seen = texts) { "很抱歉，学习内容加载失败了，请退出重试" in texts() }
    }
}
