/*
 * Checks the settings screen of a logged-in user. The pause switch starts on, and turning it off
 * is sent to the server. The music, low-image and camera switches write their local settings at
 * once. The eye-time picker stores the option at position 1, and the environment check row opens
 * its screen.
 */
package com.dratavia.abc.set

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.abc.dialog.EyeTimeSelect
import com.dratavia.abc.set.env.PreEnvCheckActivity
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.login.logInWithIssuedCode
import com.kyleduo.switchbutton.SwitchButton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    @Test
    fun switchesPersistThePauseSwitchReachesTheServerAndRowsOpenTheirScreens() {
        BackendServer.start()
        logInWithIssuedCode("13912340036")
        runBlocking { EventTracker.refreshUser() }
        val screen = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        fun switch(id: Int) = screen.findViewById<SwitchButton>(id)

        assertTrue(switch(R.id.set_canstop_switch).isChecked)
        switch(R.id.set_canstop_switch).isChecked = false
        // The change reaches the session user asynchronously, so this waits for pauseButton 0
        // before the server's copy is read.
        eventually("the pause setting stored") { AppSession.getUser()!!.pauseButton == 0 }
        assertEquals(0, AppSettings.api.getUser().blockingFirst().pauseButton)

        switch(R.id.set_music_switch).isChecked = false
        switch(R.id.set_lowimg_switch).isChecked = true
        switch(R.id.set_camera_switch).isChecked = false
        // Each default passed here is the opposite of the value just set, so a setting that was
        // never written fails its check.
        assertFalse(PreferenceHelper.getBoolean("set_music", true))
        assertTrue(PreferenceHelper.getBoolean("set_lowimg", false))
        assertFalse(BasicState.openCamera)

        screen.findViewById<View>(R.id.set_eye).performClick()
        eventually("the eye time picker") { screen.supportFragmentManager.fragments.any { it is EyeTimeSelect && it.view != null } }
        val picker = screen.supportFragmentManager.fragments.filterIsInstance<EyeTimeSelect>().single().requireView()
        picker.findViewById<RecyclerView>(R.id.eye_time_picker).apply {
            // The list gets a fixed 600 by 500 size and is scrolled to position 1 before layout;
            // confirm is then expected to store 1 as the eye time, shown as 20分钟.
            measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            scrollToPosition(1)
            layout(0, 0, 600, 500)
        }
        picker.findViewById<View>(R.id.eye_time_confirm).performClick()
        assertEquals(1, AppSettings.eyeTime)
        assertEquals("20分钟", screen.findViewById<TextView>(R.id.set_eye_value).text.toString())

        screen.findViewById<View>(R.id.set_test).performClick()
        // nextStartedActivity consumes the intent the row started, so only the first started
        // screen is checked.
        assertEquals(PreEnvCheckActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
