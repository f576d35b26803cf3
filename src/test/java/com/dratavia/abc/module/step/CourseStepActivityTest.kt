package com.dratavia.abc.module.step

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.nroom.RoomActivity
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.core.AppSession
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.pollUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class CourseStepActivityTest {
    @Test
    fun theStepPageShowsTheLessonsCardsAndOpensItsRoomAfterTheDownloadSuggestion() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345802")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowStatFs.registerStats(StorageUtils.getExternalFilesPath(), 1 shl 20, 1 shl 20, 1 shl 20) // 4 GB free
        // as a lesson card's C_STEP action starts it
        val step = Robolectric.buildActivity(CourseStepActivity::class.java,
            Intent(app, DrataviaRoute.instance.getActivityClazz("step/step")).putExtra("cid", "1_1_1")).setup().get()

        pollUntil("the lesson") { step.findViewById<TextView>(R.id.stepTitleName).text.takeIf { it == "Hello!" } }
        // the page's pop-up from the backend comes first; the download suggestion waits behind it
        pollUntil("the page pop-up") { step.supportFragmentManager.fragments.mapNotNull { it.view }.flatMap { it.touchables }.firstOrNull { (it as? android.widget.TextView)?.text == "知道啦" } }.performClick()
        val lessonCard = step.findViewById<View>(R.id.stepCardLesson)
        assertEquals("Hello!", lessonCard.findViewById<TextView>(R.id.stepNormalTitle).text.toString())
        assertEquals("0", step.findViewById<TextView>(R.id.stepCoin).text.toString())
        assertEquals(View.VISIBLE, step.findViewById<View>(R.id.stepDownloadClickView).visibility)

        lessonCard.performClick()
        // nothing of the lesson is cached: the download suggestion comes first
        val toCourse = pollUntil("the download suggestion") { step.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(R.id.stepAdviceToCourse) } }
        toCourse.performClick()
        val room = pollUntil("the room") { shadowOf(step).nextStartedActivity }
        assertEquals(RoomActivity::class.java.name, room.component!!.className)
        val course = JSONObject(room.getStringExtra("course")!!)
        assertEquals("1_1_1", course.getString("cid"))
        assertEquals("native", course.getString("coursewareType"))
    }
}
