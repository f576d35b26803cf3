package com.dratavia.abc.module.splash

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.module.basic.BasicState
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.module.login.waitUntil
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
        assertTrue(BackendServer.expire(logInWithIssuedCode("13912345608")))
        BasicState.currentIndex.value = 3
        val intent = Intent(ApplicationProvider.getApplicationContext(), PushOrderActivity::class.java).putExtra("order_id", 301)
        val order = Robolectric.buildActivity(PushOrderActivity::class.java, intent).setup().get()

        waitUntil("the logout") { !AppSession.isLogin() }
        waitUntil("the index reset") { BasicState.currentIndex.value == 0 }
        assertTrue(order.supportFragmentManager.fragments.none { it is ToPayDialog })
    }
}
