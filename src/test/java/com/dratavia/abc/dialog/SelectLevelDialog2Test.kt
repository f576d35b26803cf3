/*
 * Grants 12 lessons to a logged-in child and opens the lesson tab, which shows the level dialog.
 * The test picks the third row and opens it, then checks that the backend's default level becomes
 * 2 with no lessons left and that the success toast appears. stepMs = 0 makes eventually run only
 * main looper work that is already due, without moving the clock.
 */
package com.dratavia.abc.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.module.login.mainFromStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelectLevelDialog2Test {
    @Test
    fun remainingLessonsOpenTheLevelChosenInTheDialog() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345803")
        BackendServer.grantLessons(AppSession.getDrataviaId().toInt(), 12)
        val main = mainFromStart()
        // Waits until the user the app loaded has the 12 granted lessons; the dialog's text then
        // shows 12.
        eventually("the user", stepMs = 0) { AppSession.getUser()?.takeIf { it.residueCourseNum == 12 } }
        main.findViewById<RadioButton>(R.id.main_tab_lesson).isChecked = true

        val dialog = eventually("the level dialog", stepMs = 0) { main.supportFragmentManager.fragments.filterIsInstance<SelectLevelDialog2>().firstOrNull()?.view }
        assertTrue(dialog.findViewById<TextView>(R.id.select_level_content).text.contains("12节数"))
        dialog.findViewById<View>(R.id.select_level_click).performClick()
        val items = dialog.findViewById<LinearLayout>(R.id.select_level_sv_ll)
        // Four rows; row index 2 is picked, and the dialog then shows Level 2, Unit 1.
        assertEquals(4, items.childCount)
        items.getChildAt(2).performClick()
        assertEquals("Level 2,Unit 1", dialog.findViewById<TextView>(R.id.select_level).text.toString())
        dialog.findViewById<View>(R.id.select_level_open).performClick()

        val level = eventually("the level opened", stepMs = 0) { AppSettings.api.getDefaultLevel().blockingFirst().data!!.takeIf { it.level == 2 } }
        // The level opened is read back with a remaining lesson count of 0.
        assertEquals(0, level.residueCourseNum)
        // Toasts here show their text in a TextView view, and the check looks for the text among
        // all toasts shown.
        eventually("the success toast", stepMs = 0) { shadowOf(main.application).shownToasts.map { (it.view as? TextView)?.text.toString() }.takeIf { "操作成功" in it } }
    }
}
