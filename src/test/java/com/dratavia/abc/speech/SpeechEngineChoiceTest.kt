package com.dratavia.abc.speech

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import backend.BackendServer
import com.dratavia.abc.bean.SpeechService
import com.dratavia.abc.bean.Template
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.eventually
import com.dratavia.module.basic.application.BaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** A microphone in a quiet room, in real time (16 kHz, 16-bit mono). */
object SilentMicrophone : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
        return sizeInBytes
    }
}

@RunWith(RobolectricTestRunner::class)
class SpeechEngineChoiceTest {
    private fun engines(keys: List<String>, services: List<SpeechService>?): Set<String> {
        val recorder = WavRecorder()
        SpeechManager.getInstance().startRecognition(System.currentTimeMillis(), null, null, keys, services, "{}", null, false, tempEngine = recorder)
        return recorder.answers.toSet().also { SpeechManager.getInstance().stopRecognition() }
    }

    @Test
    fun theLessonNamesTheEnginesTheTemplateNarrowsThemAndTheRecorderTellsOfSilence() {
        BackendServer.start()
        ShadowAudioRecord.setSource(SilentMicrophone)
        val all = listOf("drataviaASR", "wechatASE", "hivoiceASE", "hivoicePhoneASE").map { SpeechService(it, null) }

        // No template: every engine named runs; WeChat once per answer, the grammar check once for all.
        AppSettings.currentTemplate = null
        assertEquals(setOf("drataviaASR_red", "wechatASE_red", "wechatASE_blue", "hivoiceASE_", "hivoicePhoneASE_red"), engines(listOf("red", "blue"), all))
        // No engines named: the app's own speech service (iFlytek, when listed, only records).
        assertEquals(setOf("drataviaASR_red"), engines(listOf("red"), null))
        // The template keeps only the engines it allows.
        AppSettings.currentTemplate = AppSession.getGson().fromJson("""{"main_speech_services": ["wechatASE", "hivoiceASE"]}""", Template::class.java)
        assertEquals(setOf("wechatASE_red", "hivoiceASE_"), engines(listOf("red"), all))

        // Without a recorder of the caller's, the app's own recorder listens, and 5 s of silence brings the tip.
        var tip = false
        LocalBroadcastManager.getInstance(BaseApplication.context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { tip = true }
        }, IntentFilter("com.dratavia.abc.huawei.not.tell"))
        val start = System.currentTimeMillis()
        SpeechManager.getInstance().startRecognition(start, null, null, listOf("red"), all.take(1), "{}", null, false)
        eventually("3.5 s of silence", 4_000, stepMs = 200) { System.currentTimeMillis() - start > 3500 }
        assertFalse(tip)
        eventually("the tip", 5_000, stepMs = 200) { tip }
        SpeechManager.getInstance().stopRecognition()
    }
}
