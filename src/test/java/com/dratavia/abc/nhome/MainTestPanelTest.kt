/*
 * Opens the hidden test panel on the main screen with five taps on mainTest and launches its QR
 * scanner. It then feeds the scanner a course JSON URL as its result, and the main screen starts
 * RoomActivity with that lesson.
 */
package com.dratavia.abc.nhome

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import backend.BackendServer
import com.dratavia.abc.nroom.RoomActivity
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.mainFromStart
import com.dratavia.startedFrom
import com.king.zxing.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTestPanelTest {
    @Test
    fun fiveTapsOpenTheTestPanelWhoseQrCourseLaunchStartsTheRoom() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val main = mainFromStart()

        // A panel is any fragment whose view holds the scan button.
        fun panels() = main.supportFragmentManager.fragments.filter { it.view?.findViewById<View>(R.id.home_test_sao) != null }
        // The taps begin only after ten seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        repeat(4) { main.findViewById<View>(R.id.mainTest).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        // Four taps are not enough; the panel needs the fifth.
        assertEquals(0, panels().size)
        main.findViewById<View>(R.id.mainTest).performClick()
        eventually("the test panel") { panels().size == 1 }
        panels().single().requireView().findViewById<View>(R.id.home_test_sao).performClick()
        val scan = startedFrom(main, CaptureActivity::class.java)!!

        // SCAN_RESULT is the extra read from the scanner's result; its URL names lesson 1_1_1,
        // which the room's course extra must carry.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "https://courses.cdn.example/lesson/1_1_1/qr.json"))
        val room = eventually("the room started") { startedFrom(main, RoomActivity::class.java) }
        assertTrue(room.getStringExtra("course")!!.contains("1_1_1"))
    }
}
