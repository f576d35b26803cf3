package com.dratavia.abc.nhome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.mainFromStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetRetryActivityTest {
    @Test
    fun losingTheConnectionOpensTheRetryScreenWhichClosesOnceTheServerAnswers() {
        BackendServer.start()
        val main = mainFromStart()

        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component!!.className }.toList()
        assertEquals(true, NetRetryActivity::class.java.name in started)

        val retry = Robolectric.buildActivity(NetRetryActivity::class.java).setup().get()
        val controls = retry.findViewById<View>(R.id.group2)
        BackendServer.stop()
        retry.findViewById<View>(R.id.net_retry_btn).performClick()
        eventually("the failed check", 30_000) { controls.visibility == View.VISIBLE && retry.findViewById<View>(R.id.spinKitView).visibility == View.INVISIBLE }
        assertFalse(retry.isFinishing)

        BackendServer.start()
        retry.findViewById<View>(R.id.net_retry_btn).performClick()
        eventually("the retry screen to close", 30_000) { retry.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(retry).resultCode)
    }
}
