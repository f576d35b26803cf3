/*
 * Logs in through the Huawei button with a device open id the backend has not bound. The login
 * fragment shows a phone binding page, the code sent to that phone is typed one digit per box, and
 * the session is set. Afterwards it signs in to HMSAgent again and calls loginHuawei directly.
 * This checks that the backend now maps that Huawei id to the same account.
 */
package com.dratavia.module.login

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.login.fragment.LoginCodeFragment
import com.dratavia.module.login.fragment.LoginInputCodeFragment
import com.huawei.android.hms.agent.HMSAgent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HuaweiLoginTest {
    @Test
    fun anUnboundHuaweiIdBindsAPhoneNumberAndLogsIn() {
        BackendServer.start()
        // Fixed before the activity starts, so the button's sign-in and the later direct sign-in
        // present the same identity.
        HMSAgent.Hwid.deviceOpenId = "kid-tablet-1"
        val phone = "13912345684"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        login.findViewById<View>(R.id.loginHuawei).performClick()
        val page = login.getLoginFragment()!!.childFragmentManager
        // Size 2 means exactly one page was pushed on top of the first login page, and the last
        // one must be the binding page.
        eventually("the binding page", stepMs = 0) { page.fragments.last() is LoginCodeFragment && page.fragments.size == 2 }
        val bind = page.fragments.last().requireView()
        assertEquals("绑定手机号码", bind.findViewById<TextView>(R.id.loginCodeTitle).text)
        bind.findViewById<EditText>(R.id.loginCodePhone).setText(phone)
        // Idling lets the typed number reach the page before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        bind.findViewById<View>(R.id.loginCodeBtn).performClick()

        eventually("the code page", stepMs = 0) { page.fragments.last() is LoginInputCodeFragment }
        // The backend keeps the last code it issued for a phone, so the test reads it there
        // instead of from an SMS.
        val code = BackendServer.lastCode(phone)!!
        val digits = page.fragments.last().requireView().findViewById<ViewGroup>(R.id.loginInputResult)
        // Each box takes one character of the code by index. No button is pressed afterwards, so
        // the wait below relies on the page logging in once the digits are in.
        code.forEachIndexed { i, c -> (digits.getChildAt(i) as EditText).setText(c.toString()) }

        eventually("the login", stepMs = 0) { AppSession.isLogin() }
        assertTrue(login.isFinishing)
        // the Huawei ID is now bound: signing in with it again reaches the same account
        var token = ""
        HMSAgent.Hwid.signIn(false) { _, id -> token = id.accessToken }
        // The direct API call bypasses the login screens, so the result depends only on the
        // backend's binding for this token.
        val again = runBlocking { LoginApiClient.api.loginHuawei(token, token) }.data!!
        assertEquals(AppSession.getDrataviaId(), again.putaoid.toString())
    }
}
