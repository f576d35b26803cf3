/*
 * Follows a discount push from the notification tap to the payment page. The push extras carry
 * type show_order and businessId 301. The receiver starts the splash, which passes through a main
 * screen that is only created and a second splash before reaching PushOrderActivity. That screen
 * shows the offer in a ToPayDialog with a live countdown. Its pay button opens the web payment
 * page for goods 301 and closes the order screen, while the backend still reports the discount as
 * unused.
 */
package com.dratavia.abc.module.splash

import android.app.Application
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import cn.jpush.android.api.NotificationMessage
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.abc.web.X5WebActivity
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.login.logInWithIssuedCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushOrderActivityTest {
    @Test
    fun aDiscountPushShowsTheOfferCountingDownAndPayingStaysUnpaid() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345605")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Calls the receiver's open handler directly, as the push library would on a notification
        // tap; the start it makes is recorded on the application, which is where the next line
        // reads it.
        PushReceiver().onNotifyMessageOpened(app, NotificationMessage().apply {
            notificationExtras = """{"type":"show_order","businessId":301}"""
        })
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // the main screen only passes the push on to the splash here: created, not shown
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).create().get()
        val again = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val toOrder = shadowOf(again).nextStartedActivity
        assertEquals(PushOrderActivity::class.java.name, toOrder.component!!.className)

        val order = Robolectric.buildActivity(PushOrderActivity::class.java, toOrder).setup().get()
        // The dialog is added by a fragment transaction after the offer loads, so its view is
        // polled for.
        eventually("the offer", stepMs = 0) { order.supportFragmentManager.fragments.any { it is ToPayDialog && it.view != null } }
        val dialog = order.supportFragmentManager.fragments.filterIsInstance<ToPayDialog>().single().requireView()
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals("Level 1 全年课", text(R.id.dialog_topay_goodsdetail))
        assertEquals("1999元", text(R.id.dialog_topay_originalprice))
        assertEquals("999元", text(R.id.dialog_topay_sellprice))
        // The hour and minute fields are separate views; joined with a space they read as one
        // line.
        assertEquals("1小时 30分钟后失效", text(R.id.dialog_topay_hour) + " " + text(R.id.dialog_topay_min))
        // The countdown ticks on the main looper, so advancing that clock by one second moves the
        // minute field from 30 to 29.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("1小时 29分钟后失效", text(R.id.dialog_topay_hour) + " " + text(R.id.dialog_topay_min))

        dialog.findViewById<TextView>(R.id.dialog_topay_btn).performClick()
        // Runs the work queued by the click, so the start of the web page and the finish are both
        // recorded.
        ShadowLooper.idleMainLooper()
        val pay = shadowOf(order).nextStartedActivity
        assertEquals(X5WebActivity::class.java.name, pay.component!!.className)
        assertTrue(pay.getStringExtra("url")!!.contains("pay.html?goodsId=301"))
        assertTrue(order.isFinishing)
        // Opening the payment page alone does not use up the discount: goods 301 still reports
        // isUsed 0.
        assertEquals(0, runBlocking { SplashApiHolder.api.getDiscountGoods(301) }.data!!.single().isUsed)
    }
}
