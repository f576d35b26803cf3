package com.dratavia.abc.module.step

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.latestToastText
import com.dratavia.pollUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        val app = ApplicationProvider.getApplicationContext<Application>()
        val step = Robolectric.buildActivity(CourseStepActivity::class.java,
            Intent(app, DrataviaRoute.instance.getActivityClazz("step/step")).putExtra("cid", "1_1_2")).setup().get()
        pollUntil("the lesson") { step.findViewById<TextView>(R.id.stepTitleName).text.takeIf { it == "My Name" } }

        val lessonCard = step.findViewById<View>(R.id.stepCardLesson)
        assertEquals(View.VISIBLE, lessonCard.findViewById<View>(R.id.stepNormalStatus).visibility)
        lessonCard.performClick()
        pollUntil("the reason") { latestToastText()?.takeIf { it == "请先完成上一课「Hello!」" } }
        assertNull(shadowOf(step).nextStartedActivity)
    }
}
