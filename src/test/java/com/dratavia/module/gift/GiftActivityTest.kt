/*
 * Finishes two lessons through the backend and opens the gift screen for level 1 unit 1 through
 * its route, as the app does. It then drags each sticker in the list onto its matching spot in the
 * unit picture, using synthetic touch events sent to the root view. Finally it polls the gift list
 * API until that unit reports finish. Each sticker is found again after every drop, by the lesson
 * image id in its view holder, because the list's order changes as stickers are placed.
 */
package com.dratavia.module.gift

import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.core.AppSettings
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
import android.app.Activity
import android.app.Application

@RunWith(RobolectricTestRunner::class)
class GiftActivityTest {
    @Test
    fun draggingEveryStickerCompletesTheUnitAndSavesTheGift() {
        BackendServer.start()
        logInWithIssuedCode("13912345681")
        // Two finished lessons, matching the two stickers the list is expected to show.
        for (cid in listOf("1_1_1", "1_1_2")) AppSettings.api.lessonFinish(cid, 3, 0L, "3.4.4", 10).blockingFirst()

        val app = ApplicationProvider.getApplicationContext<Application>()
        val host = Robolectric.setupActivity(Activity::class.java)
        // Under Robolectric the route only records an intent. The next line builds GiftActivity
        // from that intent, so the level and unit extras reach it.
        host.startRouteActivity("gift/gift", "level" to 1, "unit" to 1)
        val gift = Robolectric.buildActivity(GiftActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val title = gift.findViewById<TextView>(R.id.giftUnitTitle)
        val list = gift.findViewById<RecyclerView>(R.id.giftRecyclerView)
        // The adapter fills the list asynchronously, so the test polls until both stickers are
        // laid out.
        eventually("the unit's stickers") { list.childCount == 2 }
        assertEquals("Level 1 Unit 1", title.text.toString())

        // Each sticker is dragged from the list onto its place in the unit picture.
        val root = gift.findViewById<GiftRootView>(R.id.giftRoot)
        // Image ids 1 and 2 each pair with a target view named "giftFour" plus the id.
        for (imageId in 1..2) {
            // Looked up by image id rather than position, since placing a sticker moves it to the
            // end of the list (see the order test).
            val item = (0 until list.childCount).map { list.getChildAt(it) }
                .first { (list.getChildViewHolder(it) as GiftActivity.GiftViewHolder).lesson!!.imageId == imageId }
            val from = Rect().also { item.getGlobalVisibleRect(it) }
            // The target's id is found by resource name, because the name is built from the image
            // id.
            val to = Rect().also { gift.findViewById<View>(resources(gift, "giftFour$imageId")).getGlobalVisibleRect(it) }
            drag(root, from, to)
            // Runs the drop's posted work so the list is updated before the next sticker is
            // searched for.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        eventually("the saved gift") {
            // The poll passes once the unit's finish flag reads true from the API.
            runBlocking { GiftApiClient.getApi().getGiftList() }.gift!!.first { it.level == 1 }.units.first { it.unit == 1 }.finish
        }
    }

    private fun resources(gift: GiftActivity, name: String) = gift.resources.getIdentifier(name, "id", gift.packageName)

    /**
     * Sends a full gesture to the root so its own touch handling carries the sticker across child
     * views: down at the source centre, a short move, a jump to the target centre, then up.
     */
    private fun drag(root: View, from: Rect, to: Rect) {
        val t = SystemClock.uptimeMillis()
        // Every event shares the same down time and event time t, with meta state 0.
        fun ev(action: Int, x: Int, y: Int) = MotionEvent.obtain(t, t, action, x.toFloat(), y.toFloat(), 0)
        root.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY()))
        root.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, from.centerX() + 20, from.centerY() + 5))
        root.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, to.centerX(), to.centerY()))
        root.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, to.centerX(), to.centerY()))
    }
}
