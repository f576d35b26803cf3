package com.dratavia.abc.nroom

import android.content.Intent
import android.widget.RatingBar
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.bean.LessonLesson
import com.dratavia.abc.module.step.StepApiClient
import com.dratavia.abc.nroom.other.ReplayDialog
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.shownTexts
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.cos.NetworkHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@RunWith(RobolectricTestRunner::class)
class LessonReplayTest {
    private fun room(course: String, replay: Boolean) =
        Intent(BaseApplication.context, RoomActivity::class.java).putExtra("course", course).putExtra("replay", replay)

    @Test
    fun aLessonRecordedInTheRoomPlaysBackWithItsAnswers() {
        readyForLesson("13800000026", recordScreen = true)
        // The child takes lesson 1_1_1 with the parents' screen recording on (the default); the
        // room sends the lesson and each scene, with the answers it recorded, to the replay bucket.
        val lesson = runBlocking { StepApiClient.api.getLessonDetail("1_1_1") }.lesson
        val taken = openRoom(room(AppSession.getGson().toJson(lesson), false))
        val bucket = "cos/courses-replay-your_app_id/"
        val json = { name: String -> BackendServer.storedKeys(bucket).firstOrNull { it.endsWith("/json/$name") } }
        val recorded = listOf("json/course.json", "json/0.json", "json/1.json", "json/2.json", "video/0.m3u8", "video/1.m3u8")
        eventually("the recorded lesson", 90_000, { BackendServer.storedKeys(bucket) }) {
            recorded.all { part -> BackendServer.storedKeys(bucket).any { it.endsWith("/$part") } } &&
                ShadowDialog.getLatestDialog()?.findViewById<RatingBar>(R.id.finish_course_rating) != null
        }
        taken.finish()
        val session = json("course.json")!!.removePrefix(bucket).removeSuffix("/json/course.json")

        // The parents' report page hands the replay's address to the app (callReplayPage), which
        // opens the room in replay mode with the lesson it answers.
        val answer = runBlocking { NetworkHelper.fetchBody("https://courses.cdn.example/replay/$session") }
        val replay = openRoom(room(AppSession.getGson().toJson(AppSession.getGson().fromJson(answer, LessonLesson::class.java).lesson), true))

        val course = JSONObject(String(BackendServer.stored(json("course.json")!!)!!))
        eventually("the replay controls") { ShadowDialog.getLatestDialog() is ReplayDialog }
        assertEquals("学习时间：" + course.getString("courseBeginTime"),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.replay_control_time).text.toString())
        // The replay goes through the recorded scenes, the student's part showing the child's video of each.
        eventually("the last recorded scene", 60_000, { replay.window.decorView.shownTexts() }) { replay.window.decorView.shownTexts().contains("3/3") }
        val student = replay.supportFragmentManager.fragments.filterIsInstance<RoomStudentFragment>().single()
        val player = RoomStudentFragment::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(student) as IjkMediaPlayer
        assertEquals("https://courses-replay-YOUR_APP_ID.cos.ap-beijing.myqcloud.com/$session/video/2.m3u8", player.dataSource)
    }
}
