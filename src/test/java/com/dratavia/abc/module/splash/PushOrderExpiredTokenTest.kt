/*
 * Checks how PushOrderActivity handles a rejected session token. Started for order 301 with an
 * expired login, it logs the user out, resets the shared tab index to 0, shows no offer dialog and
 * closes.
 */
package com.dratavia.abc.module.splash

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.basic.BasicState
import com.dratavia.module.login.logInWithIssuedCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushOrderExpiredTokenTest {
    @Test
    fun anOfferAnswered499LogsOutAndShowsNothing() {
        BackendServer.start()
        // The token issued by this login is expired on the backend before the screen opens, so the
        // offer request fails on the session.
        assertTrue(BackendServer.expire(logInWithIssuedCode("13912345608")))
        // A nonzero starting index makes the reset to 0 observable.
        BasicState.currentIndex.value = 3
        val intent = Intent(ApplicationProvider.getApplicationContext(), PushOrderActivity::class.java).putExtra("order_id", 301)
        val order = Robolectric.buildActivity(PushOrderActivity::class.java, intent).setup().get()

        eventually("the logout", stepMs = 0) { !AppSession.isLogin() }
        eventually("the index reset", stepMs = 0) { BasicState.currentIndex.value == 0 }
        // Checked only after the logout and the reset, so the failed answer has already been
        // handled and no dialog was added for it.
        assertTrue(order.supportFragmentManager.fragments.none { it is ToPayDialog })
        eventually("the close", stepMs = 0) { order.isFinishing }
    }
}
