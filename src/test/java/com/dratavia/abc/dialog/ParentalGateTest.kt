package com.dratavia.abc.dialog

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.view.parent.NumberPadView
import com.dratavia.abc.web.AndroidInterface
import com.dratavia.abc.web.X5WebActivity
import com.dratavia.abc.wechat.WchatActivity
import com.dratavia.awaitOnMain
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ParentalGateTest {
    @Test
    fun aWrongAnswerOrClosingTheGateStartsNoPayment() {
        BackendServer.start()
        AppSettings.currentTemplate = AppSettings.api.getTemplateInfo("88").blockingFirst().apply { parentControl = 1 }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val host = Robolectric.setupActivity(Activity::class.java)
        host.openWebActivity("https://www.courses.example/onlinepages/course_assist/buy.html", false)
        val web = Robolectric.buildActivity(X5WebActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val page = web.findViewById<ViewGroup>(R.id.webView).getChildAt(0) as WebView
        (shadowOf(page).getJavascriptInterface("android") as AndroidInterface).wxPay("""{"appid":"wx1","prepayid":"p1"}""")

        var gate: ParentConfirmDialog? = null
        awaitOnMain("the parental gate") {
            gate = web.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ParentConfirmDialog>().firstOrNull()
            gate?.view != null
        }
        val gateView = gate!!.requireView()
        val pad = gateView.findViewById<NumberPadView>(R.id.numberPadView)
        // Every digit pressed is one off the one asked for.
        for (pin in listOf(R.id.parent_1, R.id.parent_2, R.id.parent_3)) {
            val wrong = ((gateView.findViewById<TextView>(pin).tag as Int) + 1) % 10
            (0 until pad.childCount).map { pad.getChildAt(it) }.first { it.tag == wrong }.performClick()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(gate!!.isAdded)
        assertFalse(paymentStarted(web))

        gateView.findViewById<View>(R.id.parent_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(gate!!.isAdded)
        assertFalse(paymentStarted(web))
    }

    private fun paymentStarted(web: X5WebActivity) =
        generateSequence { shadowOf(web).nextStartedActivityForResult }.any { it.intent.component?.className == WchatActivity::class.java.name }
}
