/*
 * Walks the step page's three kinds of dialog for one account. Once every Level 1 lesson is
 * finished, opening 1_2_2 queues the level certificate behind the backend pop-up, and showing it
 * confirms the ability on the backend. Entering the room from the lesson card and returning with a
 * result shows the lesson report with its stars and coins. A trial camp lesson booked on the
 * backend then shows a countdown to its start and a button to the booking page. inDialog finds a
 * view in any shown dialog fragment, tapping backend pop-ups away until that view appears.
 */
package com.dratavia.abc.module.step

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.module.step.dialog.StepAbilityDialog
import com.dratavia.abc.nroom.RoomActivity
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.eventually
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.basic.view.BasicStarView
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.startedFrom
import com.dratavia.webPageFrom
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class CourseStepDialogsTest {
    @Test
    fun theStepPageShowsTheLevelCertificateTheLessonsStarsAndCoinsAndTheBookedLessonsCountdown() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345811")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // ShadowStatFs counts 4096-byte blocks, so 1 shl 20 = 1,048,576 blocks × 4096 bytes gives
        // the 4 GB.
        ShadowStatFs.registerStats(StorageUtils.getExternalFilesPath(), 1 shl 20, 1 shl 20, 1 shl 20) // 4 GB free
        // every lesson of Level 1 done, as the room reports them: 3 stars, the last one 20 coins
        for (cid in listOf("1_1_1", "1_1_2", "1_2_1", "1_2_2")) AppSettings.api.lessonFinish(cid, 3, 0L, "1", if (cid == "1_2_2") 20 else 10).blockingFirst()
        fun stepPage(cid: String) = Robolectric.buildActivity(CourseStepActivity::class.java,
            Intent(app, DrataviaRoute.instance.getActivityClazz("step/step")).putExtra("cid", cid)).setup()

        // ability: the finished level's certificate shows once, and showing it confirms it
        val controller = stepPage("1_2_2")
        val step = controller.get()
        // the certificate waits behind the page's pop-up, and still follows it after the page pauses and resumes
        eventually("the certificate queued") { step.viewModel.dialogLiveData.value is StepAbilityDialog && step.supportFragmentManager.fragments.none { it is StepAbilityDialog } }
        // The queued certificate must survive a pause and resume; inDialog then taps the pop-up
        // away, and the certificate follows.
        controller.pause().resume()
        assertTrue(step.inDialog(R.id.stepAbilityDes).let { (it as TextView).text.endsWith("\nYou finished Level 1") })
        // Polled because the confirmation reaches the backend after the dialog shows; an empty
        // abilityEncourages list means it was recorded.
        eventually("the certificate confirmed") { runBlocking { StepApiClient.api.getEncourageAbilities() }.data!!.abilityEncourages.isEmpty() }
        step.inDialog(R.id.stepAbilityClose).performClick()

        // stars: back from the lesson's room, the lesson's report
        step.findViewById<View>(R.id.stepCardLesson).performClick()
        // stepAdviceToCourse is the button in the download suggestion that leads on to the lesson.
        step.inDialog(R.id.stepAdviceToCourse).performClick()
        var room: Intent? = null
        eventually("the room") { room = startedFrom(step, RoomActivity::class.java); room != null }
        // Takes the page through the lifecycle it goes through while the room is on top, so the
        // result arrives as on a device: stopped, restarted, then resumed.
        controller.pause().stop().restart()
        // A RESULT_OK carrying a startTime extra is the room's return that makes the page show the
        // lesson report.
        shadowOf(step).receiveResult(room!!, Activity.RESULT_OK, Intent().putExtra("startTime", System.currentTimeMillis()))
        controller.resume()
        assertEquals("20", (step.inDialog(R.id.stepReportCoins) as TextView).text.toString())
        assertEquals(3, (step.inDialog(R.id.stepReportStar) as BasicStarView).getStars())
        step.inDialog(R.id.stepDialogReportBack).performClick()

        // experience: a lesson of the trial camp booked for 2 h 30 min from now counts down to its start
        BackendServer.appoint(AppSession.getDrataviaId().toInt(), "2_1_1", System.currentTimeMillis() + (150 * 60 + 30) * 1000L)
        val camp = stepPage("2_1_1").get()
        eventually("the booked lesson") { camp.findViewById<TextView>(R.id.stepTitleName).text.isNotEmpty() }
        camp.findViewById<View>(R.id.stepCardLesson).performClick()
        assertEquals("【Level 2 体验营】", (camp.inDialog(R.id.step_dialog_experience_content_1_2) as TextView).text.toString())
        val left = listOf(R.id.step_dialog_experience_content_1_5, R.id.step_dialog_experience_content_1_6, R.id.step_dialog_experience_content_1_7,
            R.id.step_dialog_experience_content_1_8, R.id.step_dialog_experience_content_1_9).map { (camp.inDialog(it) as TextView).text.toString() }
        // The minutes are shown as separate digit views, so 30 min reads as 3 and 0.
        assertEquals(listOf("2", "小时", "3", "0", "分后"), left)
        camp.inDialog(R.id.step_dialog_modification_time_btn).performClick()
        var booking: Intent? = null
        eventually("the booking page") { booking = webPageFrom(camp, "appointment.html?cid=2_1_1"); booking != null }
    }

    /** The view [id] of the dialog that shows it; the page's pop-ups from the backend, which come first, are tapped away. */
    private fun FragmentActivity.inDialog(id: Int): View {
        var found: View? = null
        // The message names the id by its resource entry name, so a timeout shows which view never
        // appeared.
        eventually("a dialog with ${resources.getResourceEntryName(id)}") {
            val views = supportFragmentManager.fragments.mapNotNull { it.view }
            found = views.firstNotNullOfOrNull { it.findViewById<View>(id) }
            // Each pass that finds nothing dismisses one backend pop-up by its button with that
            // exact text, so the dialog behind it can come forward.
            if (found == null) views.flatMap { it.touchables }.firstOrNull { (it as? TextView)?.text == "知道啦" }?.performClick()
            found != null
        }
        return found!!
    }
}
