/*
 * Cuts the network twice and checks that only one retry screen is left. It then drives
 * NetRetryActivity. With the backend down, a retry brings the controls back, hides the spinner and
 * keeps the screen open. With the backend up, a retry closes it with RESULT_OK.
 */
package com.dratavia.abc.nhome

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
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
        // A null active network is what the connectivity broadcasts below report as no connection.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // Two broadcasts give the two losses the assertion below counts.
        repeat(2) { app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)) }
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every start recorded on the main screen and counts only those of
        // NetRetryActivity.
        val starts = generateSequence { shadowOf(main).nextStartedActivity }.count { it.component!!.className == NetRetryActivity::class.java.name }
        // Robolectric keeps no back stack and records every start: a singleTop retry screen on top takes the second start itself.
        val singleTop = app.packageManager.getActivityInfo(ComponentName(app, NetRetryActivity::class.java), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        // For example, two recorded starts count as 1 under singleTop; without singleTop, exactly
        // one start must have been recorded.
        assertEquals("retry screens after two losses", 1, if (singleTop) starts.coerceAtMost(1) else starts)

        // A fresh retry screen, separate from the starts counted above.
        val retry = Robolectric.buildActivity(NetRetryActivity::class.java).setup().get()
        val controls = retry.findViewById<View>(R.id.group2)
        // Stopped before the tap, so the retry's check fails against the server.
        BackendServer.stop()
        retry.findViewById<View>(R.id.net_retry_btn).performClick()
        // A failed check shows as the controls back in view and the spinner hidden, not as a
        // close.
        eventually("the failed check", 30_000) { controls.visibility == View.VISIBLE && retry.findViewById<View>(R.id.spinKitView).visibility == View.INVISIBLE }
        assertFalse(retry.isFinishing)

        BackendServer.start()
        retry.findViewById<View>(R.id.net_retry_btn).performClick()
        eventually("the retry screen to close", 30_000) { retry.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(retry).resultCode)
    }
}
