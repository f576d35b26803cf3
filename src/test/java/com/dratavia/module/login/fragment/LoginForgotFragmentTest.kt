package com.dratavia.module.login.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.module.login.LoginApiClient
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.R
import com.dratavia.module.login.VerificationView
import com.dratavia.module.login.lastToast
import com.dratavia.module.login.openLoginFromStart
import com.dratavia.module.login.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginForgotFragmentTest {
    @Test
    fun aCheckedCodeResetsThePasswordAndTheNewOneLogsIn() {
        BackendServer.start()
        val phone = "13912345604"
        val id = runBlocking {
            LoginApiClient.api.sendMessageCode(phone, "86")
            LoginApiClient.api.loginByMessageCode(phone, "86", BackendServer.lastCode(phone)!!).data!!.putaoid
        }
        val login = openLoginFromStart()
        waitUntil("the country") { login.findViewById<TextView>(R.id.loginCodeCountry).text == "+86" }
        login.findViewById<View>(R.id.loginCodeToPw).performClick()
        waitUntil("the password page") { login.findViewById<View>(R.id.loginPwForgot) != null }
        login.findViewById<EditText>(R.id.loginPwPhone).setText(phone)
        login.findViewById<View>(R.id.loginPwForgot).performClick()

        waitUntil("the code page") { login.findViewById<VerificationView>(R.id.loginInputResult) != null }
        assertEquals("忘记密码", login.findViewById<TextView>(R.id.loginInputTitle).text.toString())
        val input = login.findViewById<VerificationView>(R.id.loginInputResult)
        BackendServer.lastCode(phone)!!.forEachIndexed { i, c -> (input.getChildAt(i) as EditText).setText(c.toString()) }

        waitUntil("the reset page") { login.page("reset") != null }
        val reset = login.page("reset")!!
        reset.findViewById<EditText>(R.id.loginPw).setText("new2024")
        reset.findViewById<EditText>(R.id.loginPw2).setText("new2024")
        reset.findViewById<View>(R.id.loginSetPwBtn).performClick()
        waitUntil("the reset") { lastToast() == "设置成功，请使用新密码登录" }

        waitUntil("back on password login") { login.page("reset") == null && login.page("input") == null }
        login.findViewById<EditText>(R.id.loginPwPhone).setText(phone)
        login.findViewById<EditText>(R.id.loginPw).setText("new2024")
        waitUntil("the login button") { login.findViewById<View>(R.id.loginPwBtn).isEnabled }
        login.findViewById<View>(R.id.loginPwBtn).performClick()
        waitUntil("the login with the new password") { login.isFinishing }
        assertEquals(id.toString(), AppSession.getDrataviaId())
    }

    private fun LoginActivity.page(tag: String) = getLoginFragment()!!.childFragmentManager.findFragmentByTag(tag)?.view
}
