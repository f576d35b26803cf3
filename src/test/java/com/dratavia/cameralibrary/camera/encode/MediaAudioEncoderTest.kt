/*
 * Records audio through MediaAudioEncoder into a MediaMuxerWrapper. An AAC encoder registered in
 * ShadowMediaCodec copies each input buffer to its output. The encoder is handed back through
 * onPrepared during muxer.prepare, and only then can it be started. isStarted turns true
 * asynchronously after start, so the test polls it for up to 5 s. Stopping and releasing the muxer
 * must leave the encoder inactive and the file non-empty.
 */
package com.dratavia.cameralibrary.camera.encode

import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaAudioEncoderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun clear() = ShadowMediaCodec.clearCodecs()

    @Test
    fun encodesMicrophoneIntoTheMuxerUntilStopped() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        val file = File(context.cacheDir, "audio.mp4")
        val muxer = MediaMuxerWrapper(file.path)
        var prepared: MediaEncoder? = null
        MediaAudioEncoder(muxer, object : MediaEncoderListener {
            override fun onPrepared(encoder: MediaEncoder) {
                prepared = encoder
            }

            override fun onStopped(encoder: MediaEncoder) {}
        })
        muxer.prepare()
        prepared!!.start()
        assertTrue(prepared!!.isActive)
        val deadline = System.currentTimeMillis() + 5000
        while (!muxer.isStarted && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(muxer.isStarted)
        // The extra 100 ms gives the encoder time to write samples before stop, so the file has
        // data to check.
        Thread.sleep(100)

        muxer.stop()
        muxer.release()
        assertFalse(prepared!!.isActive)
        assertFalse(muxer.isStarted)
        assertTrue(file.length() > 0)
        assertEquals(null, muxer.videoEncoder)
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("MediaEncoder"))
    }
}
