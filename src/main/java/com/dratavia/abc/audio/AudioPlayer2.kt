/*
 * Plays audio through one shared IjkMediaPlayer, or plays raw PCM through an AudioTrack on a
 * background thread. On the IjkPlayer paths, each call releases the old player and builds a new
 * one. It then attaches listeners, sets a source (URL, asset, file path or cached download) and
 * prepares asynchronously, and the prepared listener starts playback. savedVolume, onCompletion
 * and progressTimer are shared state that stop clears, and the completion listener calls stop.
 * With boost on, the music volume is raised when the player is prepared and restored on
 * completion, error or stop.
 */
package com.dratavia.abc.audio

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.orhanobut.logger.Logger
import com.dratavia.abc.extensions.md5
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.module.basic.application.BaseApplication
import io.reactivex.Observable
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class AudioPlayer2 {

    companion object {
        /**
         * One instance is created on first access under a lock, and both accessors return it.
         */
        private val instanceLazy by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AudioPlayer2() }
        fun getInstance() = instanceLazy
        fun getLazyInstance() = instanceLazy
    }

    private val audioManager = BaseApplication.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var mediaPlayer: IjkMediaPlayer? = null
    /**
     * This is the music-stream volume saved before boosting. A value of 0 means there is nothing
     * to restore, so restoreVolume skips it.
     */
    private var savedVolume: Int = 0
    /**
     * Only playFile sets this and only its PCM thread reads it, and stop clears it.
     */
    private var onCompletion: (() -> Unit)? = null

    private var progressTimer: io.reactivex.disposables.Disposable? = null

    fun boostVolume() {
        // Example: volume 5 of a maximum 15 is saved as 5 and raised to 10. At 15, nothing
        // changes, but 15 is still saved.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (savedVolume < max) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume * 2, 0)
        }
    }

    fun restoreVolume() {
        if (savedVolume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
            savedVolume = 0
        }
    }

    fun playUrl(url: String, boost: Boolean) {
        releasePlayer()
        mediaPlayer = IjkMediaPlayer()
        attachListeners(null, null, boost)
        mediaPlayer?.setDataSource(url)
        mediaPlayer?.prepareAsync()
    }

    fun playAsset(file: AssetFileDescriptor, onProgress: ((Float) -> Unit)?, onComplete: (() -> Unit)?) {
        releasePlayer()
        mediaPlayer = IjkMediaPlayer()
        attachListeners(onComplete, onProgress, false)
        mediaPlayer?.setDataSource(AssetDataSource(file))
        mediaPlayer?.prepareAsync()
    }


    fun playFile(file: File, boost: Boolean = false, onComplete: (() -> Unit)? = null, onProgress: ((Float) -> Unit)? = null) {
        Logger.i(file.absolutePath)
        onCompletion = onComplete
        if (file.exists()) {
            // Files ending in .pcm are treated as 16 kHz mono 16-bit audio and written to an
            // AudioTrack on a new thread. That path never touches the IjkPlayer or its listeners,
            // so boost and onProgress do nothing there.
            if (file.name.endsWith(".pcm")) {
                Thread {
                    try {
                        val bufferSize = AudioTrack.getMinBufferSize(16000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT)
                        val player = AudioTrack(AudioManager.STREAM_MUSIC,
                                16000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize,
                                AudioTrack.MODE_STREAM)
                        player.play()
                        val stream = FileInputStream(file)
                        val readBuffer = ByteArray(2048)
                        stream.use {
                            var readLen = 0
                            // The lambda assigns readLen and returns it, so each chunk is written
                            // until read returns -1.
                            while ({ readLen = it.read(readBuffer);readLen }() != -1) {
                                player.write(readBuffer, 0, readLen)
                            }
                        }
                        player.stop()
                        player.release()
                        stream.close()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    } finally {
                        // This runs after success or failure. It reads the field, so a stop in
                        // between drops the callback.
                        onCompletion?.invoke()
                    }
                }.start()
            } else {
                releasePlayer()
                mediaPlayer = IjkMediaPlayer()
                attachListeners(onComplete, onProgress, boost)
                mediaPlayer?.setDataSource(file.absolutePath)
                mediaPlayer?.prepareAsync()
            }
        } else {
            // A missing file completes at once without playing.
            onComplete?.invoke()
        }
    }


    fun playWithProgress(url: String, boost: Boolean = false, progress: ((Float) -> Unit), complete: (() -> Unit)?, onProgress: ((Float) -> Unit)? = null) {
        // Only one progress timer runs at a time; an earlier one is disposed before the new one
        // starts.
        if ((progressTimer != null) && (progressTimer?.isDisposed() == false)) {
            progressTimer?.dispose()
        }
        // The timer ticks every 100 ms starting immediately and reports the position in seconds on
        // the main thread. For example, 2500 ms gives 2.5, and with no player it reports 0.
        progressTimer = Observable.interval(0L, 100L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : io.reactivex.functions.Consumer<Long> {
                    override fun accept(t: Long) {
                        progress.invoke((mediaPlayer?.currentPosition ?: 0L) / 1000f)
                    }
                })
        // The timer ends in the completion listener or in stop.
        playWithCache(url, boost, complete, onProgress)
    }


    fun playWithCache(url: String, boost: Boolean = false, onComplete: (() -> Unit)?, onProgress: ((Float) -> Unit)? = null) {
        // A fresh player with its listeners is created for every call, boosted or not.
        releasePlayer()
        mediaPlayer = IjkMediaPlayer()
        attachListeners(onComplete, onProgress, boost)
        // The cache name comes from the URL's md5, so each URL maps to one file under the audio
        // path.
        val file = File(StorageUtils.getAudioPath(), "abc.${url.md5()}")
        if (file.exists()) {
            mediaPlayer?.setDataSource(file.absolutePath)
            mediaPlayer?.prepareAsync()
        } else {
            AudioDownloader.instance
                    .enqueueDownload(url) {
                        // This runs after the download finishes. If setup fails, the player is
                        // torn down and left null.
                        try {
                            mediaPlayer?.setDataSource(file.absolutePath)
                            mediaPlayer?.prepareAsync()
                        } catch (e: Exception) {
                            mediaPlayer?.reset()
                            mediaPlayer?.release()
                            mediaPlayer = null
                        }
                    }
        }
    }

    /**
     * The completion listener also calls this, so it ends both manual and natural playback.
     */
    fun stop() {
        restoreVolume()
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        onCompletion = null
        progressTimer?.dispose()
        progressTimer = null
    }

    fun pause() {
        mediaPlayer?.pause()
    }

    fun resume() {
        mediaPlayer?.start()
    }

    /** Releases the current player, whatever its state, before another one is made. */
    private fun releasePlayer() {
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun attachListeners(onComplete: (() -> Unit)?, onReady: ((Float) -> Unit)?, boost: Boolean) {
        mediaPlayer?.setOnErrorListener(object : IMediaPlayer.OnErrorListener {
            override fun onError(player: IMediaPlayer, what: Int, extra: Int): Boolean {
                // The player is reset here but not released or cleared.
                mediaPlayer?.reset()
                if (boost) {
                    restoreVolume()
                }
                return false
            }
        })
        mediaPlayer?.setOnCompletionListener(object : IMediaPlayer.OnCompletionListener {
            // This listener restores the volume, stops the timer and calls stop, which releases
            // this player, all before onComplete runs. That lets onComplete safely start new
            // playback.
            override fun onCompletion(player: IMediaPlayer) {
                if (boost) {
                    restoreVolume()
                }
                progressTimer?.dispose()
                progressTimer = null
                stop()
                onComplete?.invoke()
            }
        })
        mediaPlayer?.setOnPreparedListener(object : IMediaPlayer.OnPreparedListener {
            override fun onPrepared(player: IMediaPlayer) {
                // onReady receives the duration in seconds; for example, 90500 ms gives 90.5.
                onReady?.invoke(player.duration.toFloat() / 1000)
                if (player.duration <= 50) {
                }
                if (boost) {
                    boostVolume()
                }
                player.start()
            }
        })
    }
}
