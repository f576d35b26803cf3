/*
 * Sets a fake music length, starts main with an eye time, and idles the main looper for 20 minutes
 * until the rest screen is started. Three rest screens are then built from that intent. One closes
 * when its countdown ends, one when its shorter music finishes, and one when the parent gate is
 * answered correctly. The countdown runs on a TestScheduler installed as RxJava's computation
 * scheduler, so its time passes only when the test advances it.
 */
package com.dratavia.abc.singleactivity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.view.parent.answer
import com.dratavia.abc.view.parent.gate
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.mainFromStart
import com.dratavia.startedFrom
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EyeshieldActivityTest {
    @Test
    fun theEyeTimeOpensTheRestScreenWhichClosesOnTimeAtTheMusicsEndOrOnTheParentsUnlock() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        // The provider reads this var each time it is called, so changing it before building a
        // screen sets that screen's music length.
        var musicMillis = 120_000
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(musicMillis, 0) }
        val main = mainFromStart(eyeTime = 1) // 20 minutes

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20))
        val rest: Intent = startedFrom(main, EyeshieldActivity::class.java)!!

        val ticks = TestScheduler()
        // Must be set before the screen is built so its countdown uses ticks rather than real
        // time.
        RxJavaPlugins.setComputationSchedulerHandler { ticks }
        val timed = Robolectric.buildActivity(EyeshieldActivity::class.java, rest).setup().get()
        eventually("the countdown shown") { ticks.triggerActions(); timed.findViewById<TextView>(R.id.eye_time).text.contains("00:29") }
        // Back is ignored while resting, so the screen is not finishing.
        timed.onBackPressed()
        assertFalse(timed.isFinishing)
        // 29 more seconds run the countdown out; idling the main looper then delivers the finish.
        ticks.advanceTimeBy(29, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(timed.isFinishing)

        // 5 s of music, against 120 s for the other screens, so the music's end closes this one
        // within the 6 s of looper time below.
        musicMillis = 5_000
        val music = Robolectric.buildActivity(EyeshieldActivity::class.java, rest).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(music.isFinishing)

        musicMillis = 120_000
        val unlocked = Robolectric.buildActivity(EyeshieldActivity::class.java, rest).setup().get()
        // The parent gate stays hidden until the finish button is tapped.
        assertFalse(unlocked.window.decorView.gate().isShown)
        unlocked.findViewById<View>(R.id.eye_finish).performClick()
        unlocked.window.decorView.gate().answer(right = true)
        assertTrue(unlocked.isFinishing)
    }
}
