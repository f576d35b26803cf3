/*
 * Opens the buy page and calls the page's android JavaScript interface to ask for a WeChat
 * payment. Checks that the gate this raises blocks the payment both after a wrong answer and after
 * it is closed. paymentStarted looks through the activities started for result for WchatActivity.
 */
package com.dratavia.abc.dialog

import android.os.Looper
import android.view.View
import com.dratavia.abc.view.parent.answer
import com.dratavia.abc.view.parent.gate
import com.dratavia.abc.web.AndroidInterface
import com.dratavia.abc.web.X5WebActivity
import com.dratavia.abc.web.openBuyPage
import com.dratavia.abc.web.page
import com.dratavia.abc.web.shownGate
import com.dratavia.abc.wechat.WchatActivity
import com.dratavia.core.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentalGateTest {
    @Test
    fun aWrongAnswerOrClosingTheGateStartsNoPayment() {
        val web = openBuyPage()
        (shadowOf(web.page).getJavascriptInterface("android") as AndroidInterface).wxPay("""{"appid":"wx1","prepayid":"p1"}""")

        val gate = web.shownGate()
        // Every digit pressed is one off the one asked for.
        gate.requireView().gate().answer(right = false)
        assertTrue(gate.isAdded)
        assertFalse(paymentStarted(web))

        gate.requireView().findViewById<View>(R.id.parent_close).performClick()
        // Runs the pending main looper work so the dismissal has finished before isAdded is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(gate.isAdded)
        assertFalse(paymentStarted(web))
    }

    private fun paymentStarted(web: X5WebActivity) =
        generateSequence { shadowOf(web).nextStartedActivityForResult }.any { it.intent.component?.className == WchatActivity::class.java.name }
}
