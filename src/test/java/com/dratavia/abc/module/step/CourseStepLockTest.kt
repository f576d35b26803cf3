/*
 * Opens lesson 1_1_2 for a fresh account whose first lesson is unfinished. The card's status view
 * must show, a tap must raise a toast naming the previous lesson, and no activity may start.
 */
package com.dratavia.abc.module.step

import android.view.View
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.latestToastText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A lesson stays locked until the one before it is finished: its card tells why and opens nothing. */
@RunWith(RobolectricTestRunner::class)
class CourseStepLockTest {
    @Test
    fun aLockedLessonsCardOnlyTellsWhy() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345805")
        // Uses openStepPage, not openStepPageToLearn, since a locked card needs no permissions or
        // storage.
        val step = openStepPage("1_1_2", "My Name")

        val lessonCard = step.findViewById<View>(R.id.stepCardLesson)
        assertEquals(View.VISIBLE, lessonCard.findViewById<View>(R.id.stepNormalStatus).visibility)
        lessonCard.performClick()
        // The toast must name the unfinished lesson before this one, 1_1_1, by its title Hello!
        eventually("the reason", stepMs = 0) { latestToastText()?.takeIf { it == "请先完成上一课「Hello!」" } }
        // Null confirms that the tap started nothing.
        assertNull(shadowOf(step).nextStartedActivity)
    }
}
