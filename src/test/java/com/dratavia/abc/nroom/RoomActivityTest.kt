package com.dratavia.abc.nroom

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import backend.BackendServer
import com.dratavia.abc.module.step.StepApiClient
import com.dratavia.abc.speech.ToneMicrophone
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.login.logInWithIssuedCode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog

/** The intent the step page builds for a native lesson: the route "app/course" with the lesson source. */
fun lessonIntent(cid: String): Intent {
    val lesson = runBlocking { StepApiClient.api.getLessonDetail(cid) }.lesson
    val course = JSONObject(AppSession.getGson().toJson(lesson)).toString()
    return Intent(BaseApplication.context, DrataviaRoute.instance.getActivityClazz("app/course")).putExtra("course", course)
}

/**
 * Opens the room as a phone shows it: its first frame (which sets up the room's fragments) comes
 * before the lesson's download can finish.
 */
fun openRoom(intent: Intent): RoomActivity {
    val controller = Robolectric.buildActivity(RoomActivity::class.java, intent).create().start().postCreate(null).visible()
    shadowOf(Looper.getMainLooper()).idle()
    return controller.resume().postResume().get()
}

/**
 * A child of [phone] logged in and ready for a lesson: the room's permissions granted, a microphone that hears a voice,
 * and the parents' setting of no screen recording unless [recordScreen] (only the replay test needs it).
 */
fun readyForLesson(phone: String, recordScreen: Boolean = false) {
    BackendServer.start()
    AppSession.setPolicyInitialized(true)
    if (!recordScreen) AppSettings.screenRecordEnabled = false
    logInWithIssuedCode(phone)
    shadowOf(BaseApplication.context).grantPermissions(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA
    )
    ShadowAudioRecord.setSource(ToneMicrophone)
}

@RunWith(RobolectricTestRunner::class)
class RoomActivityTest {
    @Test
    fun aLessonPlaysItsScenesReportsItsFinishAndReturnsItsResult() {
        readyForLesson("13800000023")
        val room = openRoom(lessonIntent("1_1_1"))

        // The teacher shows the scene's words, the board its picture; the lesson ends in the rating dialog.
        eventually("the first scene's words", 20_000, stepMs = 200) { room.findViewById<TextView>(R.id.teacher_text)?.text?.toString() == "Hello! Say hello." }
        eventually("the rating dialog", 60_000, stepMs = 200) { ShadowDialog.getLatestDialog()?.findViewById<RatingBar>(R.id.finish_course_rating) != null }
        val finished = BackendServer.reports("finish").single()["params"] as Map<*, *>
        assertEquals("1_1_1", finished["cid"])
        assertTrue(BackendServer.reports("situation2").any { (it["params"] as Map<*, *>)["action"] == "begin" })
        assertEquals(1, BackendServer.reports("gen_report").size)
        // The progress kept for this user and lesson says finished: the next visit starts from the beginning.
        assertEquals("0|0|0|0", PreferenceHelper.getString("${AppSession.getDrataviaId()}_cp_1_1_1_false"))

        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RatingBar>(R.id.finish_course_rating).rating = 2f
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.finish_course_edit).visibility)
        dialog.findViewById<View>(R.id.finish_course_confirm).performClick()
        eventually("the feedback", 20_000, stepMs = 200) { BackendServer.reports("feedback").isNotEmpty() }
        assertEquals("2", (BackendServer.reports("feedback").single()["params"] as Map<*, *>)["score"])
        assertTrue(room.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(room).resultCode)
        assertEquals("1_1_1", shadowOf(room).resultIntent.getStringExtra("cid"))
        assertEquals(finished["starttime"], shadowOf(room).resultIntent.getLongExtra("startTime", 0).toString())
    }
}
