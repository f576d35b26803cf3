package com.dratavia.abc.module.music

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.eventually
import com.dratavia.module.login.logInWithIssuedCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MusicActivityTest {
    @Test
    fun theLevelsSongPlaysWithLyricsMovesOnFromTheNotificationAndIsCollected() {
        // The loading view and the cover run endless animations: unpaused, Robolectric's Choreographer moves the
        // clock on by itself (past the 3-second songs); paused, it only moves with idleFor.
        ShadowChoreographer.setPaused(true)
        BackendServer.start()
        logInWithIssuedCode("13912345682")
        val app = ApplicationProvider.getApplicationContext<Application>()
        val host = Robolectric.setupActivity(Activity::class.java)
        host.startRouteActivity("music/music")
        val music = Robolectric.buildActivity(MusicActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val lyric = music.findViewById<TextView>(R.id.fmLrc)
        val hello = setOf("Hello, hello, how are you?", "I am fine, and how are you?", "Hello, hello, nice to meet you!")
        val colours = setOf("Red and yellow, pink and green,", "Purple and orange and blue.", "I can sing a rainbow too!")
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun notified() = notifications.allNotifications.firstOrNull()?.extras?.getCharSequence("android.title")?.toString()

        // The child's level (1) picks the song list; its first song plays with its lyrics.
        val level = music.findViewById<TextView>(R.id.fmLevel)
        eventually("the level's songs") { level.text == "Level 1" }
        eventually("the first song's lyrics", stepMs = 10) { lyric.text in hello }
        assertEquals("Hello Song", notified())

        // The notification's "next" button moves on to the next song.
        app.sendBroadcast(Intent("com.dratavia.abc.next"))
        eventually("the next song's lyrics", stepMs = 10) { lyric.text in colours }
        assertEquals("Colour Song", notified())

        // Collecting the playing song from its row stores it with the account.
        val list = music.findViewById<RecyclerView>(R.id.fmList)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.fmItemCollect).performClick()
        eventually("the collected song") {
            runBlocking { MusicApiClient.musicApi.getSongCollections() }.data!!.map { it.songId } == listOf("s102")
        }
    }
}
