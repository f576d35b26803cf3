package com.dratavia.module.login.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.login.LoginApiClient
import com.dratavia.module.login.R
import com.dratavia.module.login.accountWithIssuedCode
import com.dratavia.module.login.openLoginFromStart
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
        // an account with a password, made through the app's own login API
        val id = accountWithIssuedCode(phone).putaoid
        runBlocking {
            LoginApiClient.api.sendMessageCode(phone, "86")
            LoginApiClient.api.resetPassword(phone, "86", BackendServer.lastCode(phone)!!, "abc123")
        }
        val login = openLoginFromStart()
        eventually("the country", stepMs = 0) { login.findViewById<TextView>(R.id.loginCodeCountry).text == "+86" }
        login.findViewById<View>(R.id.loginCodeToPw).performClick()
        eventually("the password page", stepMs = 0) { login.findViewById<View>(R.id.loginPwBtn) != null }

        val button = login.findViewById<View>(R.id.loginPwBtn)
        login.findViewById<EditText>(R.id.loginPwPhone).setText(phone)
        login.findViewById<EditText>(R.id.loginPw).setText("abc12")
        eventually("a five-character password refused", stepMs = 0) { !button.isEnabled }
        login.findViewById<EditText>(R.id.loginPwPhone).setText("1391234560")
        login.findViewById<EditText>(R.id.loginPw).setText("abc123")
        eventually("a short phone refused", stepMs = 0) { !button.isEnabled }
        login.findViewById<EditText>(R.id.loginPwPhone).setText(phone)
        eventually("the login button", stepMs = 0) { button.isEnabled }
        button.performClick()

        eventually("the login", stepMs = 0) { login.isFinishing }
        assertEquals(id.toString(), AppSession.getDrataviaId())
        assertEquals(listOf(AppSession.getActiveToken()), BackendServer.tokens(id).takeLast(1))
        // a known account goes on to the main page, not to the new user's profile page
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
