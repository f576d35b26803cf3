package com.dratavia.module.login.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.module.login.LoginApiClient
import com.dratavia.module.login.R
import com.dratavia.module.login.openLoginFromStart
import com.dratavia.module.login.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginPasswordFragmentTest {
    @Test
    fun aValidPhoneAndSixCharacterPasswordLogIn() {
        BackendServer.start()
        val phone = "13912345603"
        val id = runBlocking {
            // an account with a password, made through the app's own login API
            LoginApiClient.api.sendMessageCode(phone, "86")
            val id = LoginApiClient.api.loginByMessageCode(phone, "86", BackendServer.lastCode(phone)!!).data!!.putaoid
            LoginApiClient.api.sendMessageCode(phone, "86")
            LoginApiClient.api.resetPassword(phone, "86", BackendServer.lastCode(phone)!!, "abc123")
            id
        }
        val login = openLoginFromStart()
        waitUntil("the country") { login.findViewById<TextView>(R.id.loginCodeCountry).text == "+86" }
        login.findViewById<View>(R.id.loginCodeToPw).performClick()
        waitUntil("the password page") { login.findViewById<View>(R.id.loginPwBtn) != null }

        val button = login.findViewById<View>(R.id.loginPwBtn)
        login.findViewById<EditText>(R.id.loginPwPhone).setText(phone)
        login.findViewById<EditText>(R.id.loginPw).setText("abc12")
        waitUntil("a five-character password refused") { !button.isEnabled }
        login.findViewById<EditText>(R.id.loginPwPhone).setText("1391234560")
        login.findViewById<EditText>(R.id.loginPw).setText("abc123")
        waitUntil("a short phone refused") { !button.isEnabled }
        login.findViewById<EditText>(R.id.loginPwPhone).setText(phone)
        waitUntil("the login button") { button.isEnabled }
        button.performClick()

        waitUntil("the login") { login.isFinishing }
        assertEquals(id.toString(), AppSession.getDrataviaId())
        assertEquals(listOf(AppSession.getActiveToken()), BackendServer.tokens(id).takeLast(1))
        // a known account goes on to the main page, not to the new user's profile page
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
