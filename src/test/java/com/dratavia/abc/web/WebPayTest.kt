/*
 * Drives a payment from the buy page. Calling hwPay on the page's JS `android` bridge brings up
 * the parental gate that openBuyPage's template asks for. A right answer then leads to
 * WchatActivity being started for a result with type hw_pay. Robolectric does not run started
 * activities or pass results between them. So the test builds WchatActivity from the captured
 * intent, waits for it to finish, and hands its result back to X5WebActivity itself.
 */
package com.dratavia.abc.web

import com.dratavia.abc.view.parent.answer
import com.dratavia.abc.view.parent.gate
import com.dratavia.abc.wechat.WchatActivity
import com.dratavia.eventually
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPayTest {
    @Test
    fun aPaymentFromThePagePassesTheParentalGateAndTheUnpaidAnswerReachesThePage() {
        // The template asks for the parental gate before paying.
        val web = openBuyPage()
        val browser = shadowOf(web.page)

        (browser.getJavascriptInterface("android") as AndroidInterface).hwPay(
            """{"applicationID":"10086","merchantId":"890086","merchantName":"Dratavia","productName":"Level 1","productDesc":"48 lessons",
               "amount":"199.00","requestId":"r-1","serviceCatalog":"X6","sign":"c2lnbg==","url":"https://www.learning.example/pay/notify"}"""
        )
        // The parent answers the gate: the three digits shown, on the number pad.
        web.shownGate().requireView().gate().answer(right = true)
        // This is polled because the pay screen is started only after the gate's answer is
        // handled. The intent found here is also the one that receiveResult later matches.
        val pay = eventually("the pay screen") {
            shadowOf(web).nextStartedActivityForResult?.intent?.takeIf { it.component?.className == WchatActivity::class.java.name }
        }
        assertEquals("hw_pay", pay.getStringExtra("type"))

        // The Huawei pay stand-in answers unpaid; the page is told.
        val wchat = Robolectric.buildActivity(WchatActivity::class.java, pay).setup().get()
        eventually("the pay result") { wchat.isFinishing }
        shadowOf(web).receiveResult(pay, shadowOf(wchat).resultCode, shadowOf(wchat).resultIntent)
        eventually("payFail in the page") { browser.lastEvaluatedJavascript == "payFail(\"-1\")" }
    }
}
