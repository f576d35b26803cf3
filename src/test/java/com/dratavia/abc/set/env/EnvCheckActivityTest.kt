/*
 * Grants storage, microphone and camera permissions, starts the environment check from its
 * pre-check screen, and walks its checklist against the test backend. The speaker step is answered
 * yes. The silent microphone then fails and opens the tips dialog, after which a loud fake source
 * is installed and recheck is tapped. Once the camera step is answered yes, exactly one
 * deviceCheck report must show all three checks passed, a CDN speed of at least 800, and a good
 * network status.
 */
package com.dratavia.abc.set.env

import android.Manifest
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.shownTexts
import com.dratavia.startedFrom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class EnvCheckActivityTest {
    @Test
    fun theChecklistMeasuresTheNetworkAsksAboutSpeakerAndCameraGivesTipsForASilentMicAndReports() {
        BackendServer.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val pre = Robolectric.buildActivity(PreEnvCheckActivity::class.java).setup().get()
        pre.findViewById<View>(R.id.check_start).performClick()
        val check = Robolectric.buildActivity(EnvCheckActivity::class.java, startedFrom(pre, EnvCheckActivity::class.java)).setup().get()
        val status = check.findViewById<TextView>(R.id.env_status)
        // Picks the tips dialog that currently has a view; singleOrNull gives null when none or
        // more than one has one, so callers read a null as not shown yet.
        fun tips() = check.supportFragmentManager.fragments.filterIsInstance<CheckTipsDialog>().singleOrNull { it.view != null }?.requireView()

        // The third argument only adds the screen's and the tips dialog's texts to the failure
        // message; 30 s leaves time for the network measurement that comes before the speaker
        // question.
        eventually("the speaker question", 30_000, { check.window.decorView.shownTexts() + (tips()?.shownTexts() ?: emptyList()) }) { status.text.toString() == "是否听到了提示音？" }
        check.findViewById<View>(R.id.env_yes).performClick()

        // the room is silent: the microphone fails and its tips are offered
        eventually("the microphone's tips", 20_000) { tips()?.findViewById<TextView>(R.id.title)?.text?.toString() == "麦克风异常" }
        // Installed only after the failure, so the first microphone check hears silence and the
        // recheck reads from this source.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Alternating samples of ±12000 give a loud square wave; for example, offset 0 and
                // size 4 fill 12000, -12000, 12000, -12000.
                for (i in offsetInShorts until offsetInShorts + sizeInShorts) audioData[i] = if (i % 2 == 0) 12000 else -12000
                return sizeInShorts
            }
        })
        tips()!!.findViewById<View>(R.id.recheck).performClick()

        eventually("the camera question", 20_000, { check.window.decorView.shownTexts() + (tips()?.shownTexts() ?: emptyList()) }) { status.text.toString() == "是否看到了摄像头画面？" }
        check.findViewById<View>(R.id.env_yes).performClick()
        eventually("the result reported") { BackendServer.reports("deviceCheck").isNotEmpty() }
        // single fails if the check was reported more than once.
        val sent = BackendServer.reports("deviceCheck").single()["params"] as Map<*, *>
        assertEquals(listOf("1", "1", "1"), listOf(sent["audioPlay"], sent["micCapture"], sent["camCapture"]))
        // Passing sent as the message shows every reported param when the speed is below 800.
        assertTrue(sent.toString(), sent["speedCdn"].toString().toFloat() >= 800)
        assertTrue(status.text.toString(), status.text.startsWith("网络：网络良好"))
    }
}
