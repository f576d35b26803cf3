package com.dratavia.module.login.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.latestToastText
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.R
import com.dratavia.module.login.VerificationView
import com.dratavia.module.login.accountWithIssuedCode
import com.dratavia.module.login.openLoginFromStart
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
        val id = accountWithIssuedCode(phone).putaoid
        val login = openLoginFromStart()
        eventually("the country", stepMs = 0) { login.findViewById<TextView>(R.id.loginCodeCountry).text == "+86" }
        login.findViewById<View>(R.id.loginCodeToPw).performClick()
        eventually("the password page", stepMs = 0) { login.findViewById<View>(R.id.loginPwForgot) != null }
        login.findViewById<EditText>(R.id.loginPwPhone).setText(phone)
        login.findViewById<View>(R.id.loginPwForgot).performClick()

        eventually("the code page", stepMs = 0) { login.findViewById<VerificationView>(R.id.loginInputResult) != null }
        assertEquals("忘记密码", login.findViewById<TextView>(R.id.loginInputTitle).text.toString())
        val input = login.findViewById<VerificationView>(R.id.loginInputResult)
        BackendServer.lastCode(phone)!!.forEachIndexed { i, c -> (input.getChildAt(i) as EditText).setText(c.toString()) }

        eventually("the reset page", stepMs = 0) { login.page("reset") != null }
        val reset = login.page("reset")!!
        reset.findViewById<EditText>(R.id.loginPw).setText("new2024")
        reset.findViewById<EditText>(R.id.loginPw2).setText("new2024")
        reset.findViewById<View>(R.id.loginSetPwBtn).performClick()
        eventually("the reset", stepMs = 0) { latestToastText() == "设置成功，请使用新密码登录" }

        eventually("back on password login", stepMs = 0) { login.page("reset") == null && login.page("input") == null }
        login.findViewById<EditText>(R.id.loginPwPhone).setText(phone)
        login.findViewById<EditText>(R.id.loginPw).setText("new2024")
        eventually("the login button", stepMs = 0) { login.findViewById<View>(R.id.loginPwBtn).isEnabled }
        login.findViewById<View>(R.id.loginPwBtn).performClick()
        eventually("the login with the new password", stepMs = 0) { login.isFinishing }
        assertEquals(id.toString(), AppSession.getDrataviaId())
    }

    private fun LoginActivity.page(tag: String) = getLoginFragment()!!.childFragmentManager.findFragmentByTag(tag)?.view
}
