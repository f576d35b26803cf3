package com.dratavia.abc.nhome

import android.os.Looper
import backend.BackendServer
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.abc.singleactivity.EyeshieldActivity
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.startedFrom
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EyeTimeCountdownTest {
    @Test
    fun aLessonLongerThanTheEyeTimeOpensTheRestScreenAtOnceAndAShorterOneRestartsTheCountdown() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        AppSettings.eyeTime = 1 // 20 minutes
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        fun lessonFinished(minutes: Int) {
            main.sendLocalBroadcast("com.dratavia.abc.huawei.cocos.duration", "duration" to "${minutes * 60_000L}")
            shadowOf(Looper.getMainLooper()).idle()
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        lessonFinished(25)
        assertNotNull(startedFrom(main, EyeshieldActivity::class.java))

        lessonFinished(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19))
        assertNull(startedFrom(main, EyeshieldActivity::class.java))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertNotNull(startedFrom(main, EyeshieldActivity::class.java))
    }
}
