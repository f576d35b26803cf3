package com.dratavia.abc.speech

import backend.BackendServer
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.SpeechService
import com.dratavia.abc.bean.UnisoundPhonics
import com.dratavia.core.AppSettings
import com.dratavia.eventually
import com.dratavia.main_course.speakIntoMicrophone
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/**
 * A quiet room as the microphone hears it: a faint hiss (about -65 dBFS), in real time (16 kHz, 16-bit mono). Each read
 * starts with the sample -1, whose bytes FF FF are also how an MP3 frame starts.
 */
object QuietRoomMicrophone : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        for (i in offsetInBytes until offsetInBytes + sizeInBytes - 1 step 2) {
            val v = if (i == offsetInBytes) -1 else Random.nextInt(-30, 31)
            audioData[i] = v.toByte(); audioData[i + 1] = (v shr 8).toByte()
        }
        return sizeInBytes
    }
}

@RunWith(RobolectricTestRunner::class)
class HivoiceScoreTest {
    /** The phonics check (hivoicePhoneASE) and the grammar check (hivoiceASE) of the answer "red", on the app's own recorder: each engine's line. */
    private fun answerRed(): Map<String, JSONObject> {
        val results = mutableListOf<SpeechCallBackBean>()
        val start = System.currentTimeMillis()
        SpeechManager.getInstance().startRecognition(System.currentTimeMillis(), { results.add(it) }, null, listOf("red"),
            listOf(SpeechService("hivoicePhoneASE", null), SpeechService("hivoiceASE", null)), "{}",
            UnisoundPhonics(1.0, "word", mapOf("text" to "red")), serverJudge = false)
        eventually("the recorder hearing the child for a while") { System.currentTimeMillis() - start > 1500 }
        AsrRecorder.instance.stop()

        eventually("the finished result", 20_000) { results.any { it.isFinish } }
        val engines = JSONObject(results.last().result)
        return listOf("hivoicePhoneASE", "hivoiceASE").associateWith {
            JSONObject(engines.getJSONArray(it).getJSONObject(0).getString("result")).getJSONArray("lines").getJSONObject(0)
        }
    }

    @Test
    fun theRecordedAnswerGoesAsMp3ToHivoiceAndBothScoresReachTheCaller() {
        BackendServer.start()
        AppSettings.currentTemplate = null
        speakIntoMicrophone()
        for ((name, line) in answerRed()) {
            assertEquals(name, "red", line.getString("usertext"))
            assertTrue(name, line.getInt("score") >= 60)
        }
        // What went to the service is the recording as MP3, next to it.
        val mp3 = File(AsrRecorder.instance.getAnswer()!!.removeSuffix(".wavv") + ".mp3").readBytes()
        assertTrue(mp3.size > 1000 && mp3[0] == 0xFF.toByte() && (mp3[1].toInt() and 0xE0) == 0xE0)

        // A silent answer (the room's faint hiss) scores low in both engines.
        ShadowAudioRecord.setSource(QuietRoomMicrophone)
        for ((name, line) in answerRed()) assertTrue(name, line.getInt("score") < 20)
    }
}
