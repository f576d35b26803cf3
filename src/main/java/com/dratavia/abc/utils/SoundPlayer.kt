/*
 * Holds one shared SoundPool and the sound IDs it gives for a few bundled clips. loadSounds must
 * run before any of these IDs reach playSound, since each stays null until then; playSound scales
 * playback to the current media volume.
 */
package com.dratavia.abc.utils

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import com.dratavia.core.R
import com.dratavia.module.basic.application.BaseApplication

class SoundPlayer {

    companion object {
        private val soundPool: SoundPool? =
            when {
                // SoundPool.Builder exists only from API 21, so older devices use the deprecated
                // constructor; both allow five streams at once.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
                    SoundPool.Builder().setMaxStreams(5).build()
                else ->
                    @Suppress("DEPRECATION")
                    SoundPool(5, AudioManager.STREAM_MUSIC, 0)
            }


        /**
         * 附体音效
         */
        var attachSoundId: Int? = null

        /**
         * 脱体音效
         */
        var noAttachSoundId: Int? = null

        /**
         * 礼物音效
         */
        var giftMergedSoundId: Int? = null

        var guide01SoundId: Int? = null
        var guide02SoundId: Int? = null

        /**
         * 房间得分音效
         */
        var roomScoreSoundId: Int? = null

        fun loadSounds(context: Context) {
            attachSoundId = soundPool?.load(context, R.raw.attach, 1)
            noAttachSoundId = soundPool?.load(context, R.raw.noattach, 1)

            giftMergedSoundId = soundPool?.load(context, R.raw.gift_merged, 1)

            roomScoreSoundId = soundPool?.load(context, R.raw.room_score, 1)

            guide01SoundId = soundPool?.load(context, R.raw.guide01, 1)
            guide02SoundId = soundPool?.load(context, R.raw.guide02, 1)
        }

        fun playSound(soundId: Int, loop: Int = 0): Int? {
            val audioManager = BaseApplication.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            // Turns the media level into a 0 to 1 gain for both channels, for example 6 of 15
            // gives 0.4.
            val volume = actualVolume / maxVolume
            // Loop 0 plays once and -1 repeats until stopped; returns null only if the pool is
            // null.
            return soundPool?.play(soundId, volume, volume, 1, loop, 1f)
        }

    }

}
