/*
 * Logs a phone in on the test backend, logs the same phone in from a second device, and opens the
 * device list from settings. Unbinding the second device removes its row and leaves only this
 * session's token. Unbinding this device ends the session, revokes its token and starts
 * MainActivity with where set to "to_home". The unbind helper lays the list out, taps the row's
 * unbind button and confirms the dialog.
 */
package com.dratavia.abc.set.device

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.abc.set.SettingActivity
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.shownTexts
import com.dratavia.tapInDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceManageActivityTest {
    @Test
    fun listsTheDevicesUnbindsAnotherAndLogsOutWhenUnbindingThisOne() {
        BackendServer.start()
        val phone = "13912340037"
        val token = logInWithIssuedCode(phone)
        // Read after the login, so the id belongs to this phone; the backend keys tokens by it.
        val id = AppSession.getDrataviaId().toInt()
        val pad = BackendServer.loginFrom(phone, "pad-0037", "MatePad")

        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.set_device).performClick()
        val screen = Robolectric.buildActivity(DeviceManageActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.deviceList)
        // The seen lambda only builds the failure message from the row count and the visible
        // texts.
        eventually("both devices listed", seen = { "${list.adapter!!.itemCount} rows, ${screen.window.decorView.shownTexts()}" }) { list.adapter!!.itemCount == 2 }

        unbind(screen, list, "MatePad")
        eventually("the pad unbound") { list.adapter!!.itemCount == 1 }
        // Only the token from this login is left, so unbinding the other device revoked its token
        // alone.
        assertEquals(listOf(token), BackendServer.tokens(id))

        // With the other device gone, the remaining row is this device, so unbinding it ends the
        // session.
        unbind(screen, list, "")
        eventually("logged out") { !AppSession.isLogin() }
        assertFalse(BackendServer.tokens(id).contains(token))
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("to_home", next.getStringExtra("where"))
    }

    private fun unbind(screen: DeviceManageActivity, list: RecyclerView, name: String) {
        // A RecyclerView creates no child views until it is measured and laid out; without these
        // two calls childCount is 0 and first throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.itemDeviceTitle).text.contains(name) }
        row.findViewById<View>(R.id.itemDeviceUnbind).performClick()
        // The unbind only goes through once the dialog's confirm button is tapped.
        tapInDialog(screen, R.id.basicDialogTotaoConfirm)
    }
}
