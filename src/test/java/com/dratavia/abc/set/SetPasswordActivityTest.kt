/*
 * After logging in and refreshing the user, opens the set-password screen from settings, requests
 * an SMS code, enters the code the backend issued and a new password, and submits. It expects the
 * main screen to be started with where set to login_password and the session to be logged out. A
 * password login with the new password must then return code 200.
 */
package com.dratavia.abc.set

import android.view.View
import android.widget.EditText
import backend.BackendServer
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.login.LoginApiClient
import com.dratavia.module.login.logInWithIssuedCode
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
class SetPasswordActivityTest {
    @Test
    fun theSmsCodeSetsAPasswordThatThenLogsIn() {
        BackendServer.start()
        val phone = "13912340038"
        logInWithIssuedCode(phone)
        // Refreshes the session's user data before the settings screen is built.
        runBlocking { EventTracker.refreshUser() }

        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.set_password).performClick()
        val screen = Robolectric.buildActivity(SetPasswordActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        screen.findViewById<View>(R.id.setPasswordVer).performClick()
        // Waits until the backend has issued a code for the phone, so that the test types the same
        // code the server expects.
        eventually("an SMS code issued") { BackendServer.lastCode(phone) != null }
        screen.findViewById<EditText>(R.id.setPasswordCode).setText(BackendServer.lastCode(phone))
        screen.findViewById<EditText>(R.id.setPasswordNew).setText("grape2026")
        // The submit button is expected to be enabled once both the code and the new password
        // fields hold text.
        assertTrue(screen.findViewById<View>(R.id.setPasswordSubmit).isEnabled)
        screen.findViewById<View>(R.id.setPasswordSubmit).performClick()

        eventually("the password login page opened") { shadowOf(screen).peekNextStartedActivity() != null }
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("login_password", next.getStringExtra("where"))
        assertFalse(AppSession.isLogin())
        // The login goes straight to the API, so 200 shows the backend now accepts the new
        // password for that phone even though the app is logged out.
        assertEquals(200, runBlocking { LoginApiClient.api.loginByPassword(phone, "grape2026", "86") }.code)
    }
}
