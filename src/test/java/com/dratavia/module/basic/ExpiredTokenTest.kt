/*
 * Logs in against the test backend and confirms a user refresh keeps the session. It then has the
 * backend expire that token, so the next refresh is answered 499. After the main looper runs, the
 * app must be logged out: the login flag is off, the id is empty, the user is null and the tab
 * index is back at 0.
 */
package com.dratavia.module.basic

import android.os.Looper
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.module.login.logInWithIssuedCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpiredTokenTest {
    @Test
    fun anExpiredTokenIsAnswered499AndLogsTheAppOut() {
        BackendServer.start()
        val token = logInWithIssuedCode("13912345670")
        runBlocking { EventTracker.refreshUser() }
        assertTrue(AppSession.isLogin())
        // Set to 3 so that the reset to 0 after logout can be seen.
        BasicState.currentIndex.value = 3

        // expire returns true here, which proves the backend knew the token.
        assertTrue(BackendServer.expire(token))
        runBlocking { EventTracker.refreshUser() }
        // The logout work is posted to the main thread, so the looper must run before the session
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(AppSession.isLogin())
        assertEquals("", AppSession.getDrataviaId())
        assertNull(AppSession.getUser())
        assertEquals(0, BasicState.currentIndex.value)
    }
}
