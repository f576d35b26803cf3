package com.dratavia.module.login.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.nlogin.info.LoginInfoActivity
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.latestToastText
import com.dratavia.module.login.R
import com.dratavia.module.login.VerificationView
import com.dratavia.module.login.openLoginFromStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginInputCodeFragmentTest {
    @Test
    fun aPhoneAndItsSmsCodeLogInAndAWrongCodeIsRefused() {
        BackendServer.start()
        val login = openLoginFromStart()
        val phone = "13912345601"
        eventually("the country", stepMs = 0) { login.findViewById<TextView>(R.id.loginCodeCountry).text == "+86" }
        val field = login.findViewById<EditText>(R.id.loginCodePhone)
        val send = login.findViewById<View>(R.id.loginCodeBtn)
        field.setText(phone.dropLast(1))
        eventually("a short number refused", stepMs = 0) { !send.isEnabled }
        field.setText(phone)
        eventually("the send button", stepMs = 0) { send.isEnabled }
        send.performClick()

        eventually("the code page", stepMs = 0) { login.findViewById<VerificationView>(R.id.loginInputResult) != null }
        val resend = login.findViewById<TextView>(R.id.loginInputRequest)
        assertEquals("60s后重新获取", resend.text.toString())
        assertFalse(resend.isEnabled)
        val code = BackendServer.lastCode(phone)!!
        val input = login.findViewById<VerificationView>(R.id.loginInputResult)
        input.type(code.dropLast(1) + ((code.last() - '0' + 1) % 10))
        eventually("the server's refusal", stepMs = 0) { latestToastText() == "验证码错误或已过期" }
        assertFalse(AppSession.isLogin())

        input.type(code)
        eventually("the login", stepMs = 0) { login.isFinishing }
        val id = AppSession.getDrataviaId().toInt()
        assertEquals(listOf(AppSession.getActiveToken()), BackendServer.tokens(id))
        assertEquals(LoginInfoActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // every module's loginSuccess ran: the app activated the device as a new user's (type 1)
        eventually("the activation", stepMs = 0) {
            BackendServer.reports("activate").any { (it["params"] as Map<*, *>)["type"] == "1" && (it["params"] as Map<*, *>)["token"] == AppSession.getActiveToken() }
        }
        assertTrue(AppSession.isLogin())
    }

    private fun VerificationView.type(code: String) =
        code.forEachIndexed { i, c -> (getChildAt(i) as EditText).setText(c.toString()) }
}
