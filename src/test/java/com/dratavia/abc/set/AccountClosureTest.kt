/*
 * Logs in, opens settings, taps close-account and confirms in the dialog. It then expects the
 * session to be logged out, no tokens left on the backend for that id, the login screen started,
 * and settings finishing.
 */
package com.dratavia.abc.set

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.logInWithIssuedCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountClosureTest {
    @Test
    fun closingTheAccountAfterConfirmationDeletesItAndLogsOut() {
        BackendServer.start()
        logInWithIssuedCode("13912345681")
        // The id is captured while still logged in, so the backend's tokens for it can be checked
        // afterwards.
        val putaoid = AppSession.getDrataviaId().toInt()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

        settings.findViewById<View>(R.id.setCloseUser).performClick()
        // Idling runs the posted work that shows the confirm dialog, so its fragment is in the
        // manager.
        shadowOf(Looper.getMainLooper()).idle()
        // The last DialogFragment in the manager is taken as the dialog just shown.
        val dialog = settings.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        dialog.requireView().findViewById<TextView>(R.id.dialogAccountCaonfirm).performClick()

        eventually("the logout", stepMs = 0) { !AppSession.isLogin() }
        // An empty token list shows that the backend holds no session left for that account.
        assertEquals(emptyList<String>(), BackendServer.tokens(putaoid))
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertTrue(settings.isFinishing)
        assertFalse(AppSession.isLogin())
    }
}
