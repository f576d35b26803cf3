/*
 * Opens the birthday screen as a web page's gift would, picks a date and submits while logged out.
 * This goes through code login and then to the trial booking page, with the date reported to the
 * backend. A second birthday screen for the now-booked account instead broadcasts a camp offer
 * locally, carrying its cid.
 */
package com.dratavia.abc.singleactivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.DatePicker
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import backend.BackendServer
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.logInWithCode
import com.dratavia.startedFrom
import com.dratavia.webPageFrom
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BirthdayActivityTest {
    @Test
    fun aLoggedOutParentLogsInAndBooksTheTrialThenABookedAccountIsOfferedTheCampAgain() {
        BackendServer.start()
        val phone = "13912340045"
        // as WebFragment opens it for the H5 page's first gift
        val gift = Intent(RuntimeEnvironment.getApplication(), BirthdayActivity::class.java)
            .putExtra("meetGiftUrl", "https://www.courses.example/onlinepages/course_assist/meet_gift.html")

        val first = Robolectric.buildActivity(BirthdayActivity::class.java, gift).setup().get()
        // DatePicker months are zero-based, so month 2 is March, which the report below writes
        // unpadded as "2019-3-8".
        first.findViewById<DatePicker>(R.id.birthday_picker).updateDate(2019, 2, 8)
        first.findViewById<View>(R.id.birthday_btn).performClick()
        // Login is built from the intent the birthday screen started, so the submit click must run
        // first.
        val login = Robolectric.buildActivity(LoginActivity::class.java, startedFrom(first, LoginActivity::class.java)).setup().get()
        login.logInWithCode(phone)
        eventually("the booking page") { webPageFrom(first, "trial.html") != null }
        // single fails if the trial was booked more than once.
        assertEquals("2019-3-8", (BackendServer.reports("trial").single()["params"] as Map<*, *>)["info"])

        val offers = mutableListOf<String?>()
        // Registered before the second screen opens so the offer is not missed; the receiver
        // collects every cid it gets, and the assert below expects exactly one.
        LocalBroadcastManager.getInstance(first).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) { offers += intent.getStringExtra("cid") }
        }, IntentFilter("com.dratavia.abc.huawei.experience"))
        val again = Robolectric.buildActivity(BirthdayActivity::class.java, gift).setup().get()
        again.findViewById<View>(R.id.birthday_btn).performClick()
        eventually("the camp offered again") { offers.isNotEmpty() }
        assertEquals(listOf("1_1_1"), offers)
    }
}
