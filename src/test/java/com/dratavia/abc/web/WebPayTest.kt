package com.dratavia.abc.web

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.dialog.ParentConfirmDialog
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.view.parent.NumberPadView
import com.dratavia.abc.wechat.WchatActivity
import com.dratavia.awaitOnMain
import com.dratavia.core.AppSettings
import com.dratavia.core.R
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
        BackendServer.start()
        // The template asks for the parental gate before paying.
        AppSettings.currentTemplate = AppSettings.api.getTemplateInfo("88").blockingFirst().apply { parentControl = 1 }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val host = Robolectric.setupActivity(Activity::class.java)
        host.openWebActivity("https://www.courses.example/onlinepages/course_assist/buy.html", false)
        val web = Robolectric.buildActivity(X5WebActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val page = web.findViewById<ViewGroup>(R.id.webView).getChildAt(0) as WebView
        val browser = shadowOf(page)

        (browser.getJavascriptInterface("android") as AndroidInterface).hwPay(
            """{"applicationID":"10086","merchantId":"890086","merchantName":"Dratavia","productName":"Level 1","productDesc":"48 lessons",
               "amount":"199.00","requestId":"r-1","serviceCatalog":"X6","sign":"c2lnbg==","url":"https://www.learning.example/pay/notify"}"""
        )
        // The parent answers the gate: the three digits shown, on the number pad.
        var gate: ParentConfirmDialog? = null
        awaitOnMain("the parental gate") {
            gate = web.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ParentConfirmDialog>().firstOrNull()
            gate?.view != null
        }
        val gateView = gate!!.requireView()
        val pad = gateView.findViewById<NumberPadView>(R.id.numberPadView)
        for (pin in listOf(R.id.parent_1, R.id.parent_2, R.id.parent_3)) {
            val digit = gateView.findViewById<TextView>(pin).tag as Int
            (0 until pad.childCount).map { pad.getChildAt(it) }.first { it.tag == digit }.performClick()
        }
        var pay: android.content.Intent? = null
        awaitOnMain("the pay screen") {
            pay = shadowOf(web).nextStartedActivityForResult?.intent?.takeIf { it.component?.className == WchatActivity::class.java.name }
            pay != null
        }
        assertEquals("hw_pay", pay!!.getStringExtra("type"))

        // The Huawei pay stand-in answers unpaid; the page is told.
        val wchat = Robolectric.buildActivity(WchatActivity::class.java, pay!!).setup().get()
        awaitOnMain("the pay result") { wchat.isFinishing }
        shadowOf(web).receiveResult(pay!!, shadowOf(wchat).resultCode, shadowOf(wchat).resultIntent)
        awaitOnMain("payFail in the page") { browser.lastEvaluatedJavascript == "payFail(\"-1\")" }
    }
}
