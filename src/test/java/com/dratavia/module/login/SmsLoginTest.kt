/*
 * Drives the SMS login through LoginActivity's view model directly. It sends a code, reads it back
 * from the backend, logs in with it, and hands the result to the activity. It then checks that the
 * session holds the returned id and token, and that the backend holds that single token for the
 * account.
 */
package com.dratavia.module.login

import android.os.Looper
import backend.BackendServer
import com.dratavia.core.AppSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsLoginTest {
    @Test
    fun logsInWithTheIssuedSmsCodeAndKeepsTheSession() {
        BackendServer.start()
        val phone = "13912345678"
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val viewModel = activity.viewModel

        assertTrue(runBlocking { viewModel.sendMessageCode(phone) })
        val code = BackendServer.lastCode(phone)
        assertNotNull(code)
        val result = runBlocking { viewModel.loginByMessageCode(code) }!!
        activity.handleLoginResult(result)

        assertEquals(result.putaoid.toString(), AppSession.getDrataviaId())
        assertEquals(result.token, AppSession.getActiveToken())
        // A list with exactly one token shows that this login left one token on the backend for
        // the account.
        assertEquals(listOf(result.token), BackendServer.tokens(result.putaoid))
    }
}
