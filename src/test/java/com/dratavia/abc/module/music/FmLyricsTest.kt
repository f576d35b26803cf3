/*
 * Loads the lyrics of the first level-1 FM song from the test backend, then sets playback times
 * and checks which line the view model shows. Each lineAt call runs the main looper after
 * updating, so a value posted to the main thread is in place before it is read. 0 and 999 ms give
 * the first line and 1000 ms gives the second.
 */
package com.dratavia.abc.module.music

import android.os.Looper
import backend.BackendServer
import com.dratavia.eventually
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FmLyricsTest {
    @Test
    fun theLineShownIsTheLastOneThePlaybackHasReached() {
        BackendServer.start()
        val model = FMViewModel()
        val song = runBlocking { MusicApiClient.musicApi.getFmList() }.data!!.first { it.level == 1 }.list.first()
        model.loadLyrics(song)
        eventually("the song's lyrics") { model.lyrics.size == 4 }

        fun lineAt(ms: Long): String? {
            model.updateLyric(ms)
            shadowOf(Looper.getMainLooper()).idle()
            return model.lyricLine.value
        }
        assertEquals("Hello, hello, how are you?", lineAt(0))
        assertEquals("Hello, hello, how are you?", lineAt(999))
        assertEquals("I am fine, and how are you?", lineAt(1_000))
        // 60 s comes after every line's start, so the last of the four lines is shown.
        assertEquals("Hello, hello, nice to meet you!", lineAt(60_000))
    }
}
