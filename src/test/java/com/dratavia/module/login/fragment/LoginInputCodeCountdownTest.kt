package com.dratavia.module.login.fragment

import android.widget.TextView
import backend.BackendServer
import com.dratavia.eventually
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginInputCodeCountdownTest {
    @Test
    fun aNewCodeMayBeAskedForAfterSixtySeconds() {
        BackendServer.start()
        val phone = "13912345607"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        eventually("the country", stepMs = 0) { login.viewModel.country.value != null }
        assertTrue(runBlocking { login.viewModel.sendMessageCode(phone) })
        val first = BackendServer.lastCode(phone)
        login.switchLoginPage()
        eventually("the code page", stepMs = 0) { login.findViewById<TextView>(R.id.loginInputRequest) != null }
        val resend = login.findViewById<TextView>(R.id.loginInputRequest)

        assertEquals("60s后重新获取", resend.text.toString())
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        assertFalse(resend.isEnabled)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("获取验证码", resend.text.toString())
        assertTrue(resend.isEnabled)

        resend.performClick()
        eventually("the countdown restarted", stepMs = 0) { resend.text.toString() == "60s后重新获取" }
        assertFalse(resend.isEnabled)
        assertNotEquals(first, BackendServer.lastCode(phone))
    }
}
