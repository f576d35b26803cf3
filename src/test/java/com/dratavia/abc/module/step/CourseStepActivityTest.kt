/*
 * Opens the step page of lesson 1_1_1 for a new account that is ready to learn. It checks the
 * lesson card, the zero coin count and the visible download button. It then starts the lesson
 * through the download suggestion and checks that RoomActivity receives the lesson as JSON with a
 * native courseware type.
 */
package com.dratavia.abc.module.step

import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.nroom.RoomActivity
import com.dratavia.core.AppSession
import com.dratavia.module.login.logInWithIssuedCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CourseStepActivityTest {
    @Test
    fun theStepPageShowsTheLessonsCardsAndOpensItsRoomAfterTheDownloadSuggestion() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345802")
        // openStepPageToLearn grants the permissions, registers free storage and closes the
        // backend's pop-up, so the card tap later is not blocked.
        val step = openStepPageToLearn("1_1_1", "Hello!")
        val lessonCard = step.findViewById<View>(R.id.stepCardLesson)
        assertEquals("Hello!", lessonCard.findViewById<TextView>(R.id.stepNormalTitle).text.toString())
        // A freshly logged-in account starts with 0 coins.
        assertEquals("0", step.findViewById<TextView>(R.id.stepCoin).text.toString())
        assertEquals(View.VISIBLE, step.findViewById<View>(R.id.stepDownloadClickView).visibility)

        // nothing of the lesson is cached: the download suggestion comes first
        val room = step.startLesson()
        assertEquals(RoomActivity::class.java.name, room.component!!.className)
        // The room receives the lesson as a JSON string in its course extra.
        val course = JSONObject(room.getStringExtra("course")!!)
        assertEquals("1_1_1", course.getString("cid"))
        assertEquals("native", course.getString("coursewareType"))
    }
}
