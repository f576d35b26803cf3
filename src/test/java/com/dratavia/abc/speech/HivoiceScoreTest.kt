package com.dratavia.abc.speech

import backend.BackendServer
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.SpeechService
import com.dratavia.abc.bean.UnisoundPhonics
import com.dratavia.core.AppSettings
import com.dratavia.eventually
import com.dratavia.main_course.speakIntoMicrophone
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HivoiceScoreTest {
    @Test
    fun theRecordedAnswerGoesAsMp3ToHivoiceAndBothScoresReachTheCaller() {
        BackendServer.start()
        AppSettings.currentTemplate = null
        speakIntoMicrophone()
        val results = mutableListOf<SpeechCallBackBean>()
        var loudest = 0
        val start = System.currentTimeMillis()
        // The phonics check (hivoicePhoneASE) and the grammar check (hivoiceASE) of the answer "red", on the app's own recorder.
        SpeechManager.getInstance().startRecognition(System.currentTimeMillis(), { results.add(it) }, null, listOf("red"),
            listOf(SpeechService("hivoicePhoneASE", null), SpeechService("hivoiceASE", null)), "{}",
            UnisoundPhonics(1.0, "word", mapOf("text" to "red")), serverJudge = false) { loudest = maxOf(loudest, it) }
        eventually("the recorder hearing the child for a while") { loudest > 18 && System.currentTimeMillis() - start > 1500 }
        AsrRecorder.instance.stop()

        eventually("the finished result", 20_000) { results.any { it.isFinish } }
        val engines = JSONObject(results.last().result)
        for (name in listOf("hivoicePhoneASE", "hivoiceASE")) {
            val line = JSONObject(engines.getJSONArray(name).getJSONObject(0).getString("result")).getJSONArray("lines").getJSONObject(0)
            assertEquals(name, "red", line.getString("usertext"))
            assertTrue(name, line.getInt("score") > 0)
        }
        // What went to the service is the recording as MP3, next to it.
        val mp3 = File(AsrRecorder.instance.getAnswer()!!.removeSuffix(".wavv") + ".mp3").readBytes()
        assertTrue(mp3.size > 1000 && mp3[0] == 0xFF.toByte() && (mp3[1].toInt() and 0xE0) == 0xE0)
    }
}
