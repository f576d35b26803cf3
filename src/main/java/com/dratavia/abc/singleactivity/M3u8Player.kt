/*
 * Plays an HLS playlist with IjkMediaPlayer one segment at a time instead of handing it the whole
 * playlist. createView fetches the playlist in the background and parses each segment's duration
 * and URL, then prepares segment 0 on the main thread. From there the completion listener prepares
 * each next segment until the last one reports onCompletion. The running totals in
 * cumulativeDurations convert between whole-playlist time and a segment plus offset, for seeking
 * and for reporting position.
 */
package com.dratavia.abc.singleactivity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.utils.NetworkUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlin.math.roundToInt
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@SuppressLint("CheckResult")
internal class M3u8Player(val listener: PlayerListener) : TextureView.SurfaceTextureListener,
    VideoPlayer {
    private var textureView: TextureView? = null
    private var surface: Surface? = null
    private var segmentUrls: List<String> = listOf()
    private var segmentDurations: List<Int> = listOf()
    /**
     * Running totals of segment lengths in seconds, so durations [10, 10, 5] give [10, 20, 25].
     */
    private val cumulativeDurations: MutableList<Int> = mutableListOf()
    private var player: IjkMediaPlayer? = IjkMediaPlayer()
    private var currentIndex = 0
    private var disposable: Disposable? = null

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        this.surface?.release()
        this.surface = Surface(surface)
        player?.setSurface(this.surface)
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture?,
        width: Int,
        height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
    }

    private fun setupListeners() {
        player?.setOnCompletionListener {
            if (currentIndex < segmentDurations.size - 1) {
                prepareSegment(currentIndex + 1)
            } else {
                listener.onCompletion()
            }
        }
        player?.setOnPreparedListener {
            listener.setLoading(false)
            listener.onPrepared()
        }
        player?.setOnInfoListener { mp, what, extra ->
            when (what) {
                IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    listener.setLoading(true)
                }
                IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    listener.setLoading(false)
                }
            }
            false
        }
        // Returning true marks the error as handled, so the player does not follow it with a
        // completion callback that would move on to the next segment.
        player?.setOnErrorListener { _, what, extra ->
            listener.onError()
            true
        }
    }

    override fun createView(url: String, context: Context, withSubtitle: Boolean): View {
        this.textureView = TextureView(context)
        disposable = NetworkUtils.fetchUrlAsync(url)
            .map {
                // Read segment durations (seconds) and segment URLs from the playlist
                val lines = it.split("\n")
                // Each "#EXTINF:<seconds>," line loses its prefix and trailing comma and is
                // rounded, so "#EXTINF:9.97," gives 10. A title after the comma makes toFloat
                // throw, and that ends in the error callback.
                segmentDurations = lines.filter { line -> line.startsWith("#EXTINF") }
                    .map { line -> line.drop("#EXTINF:".length).dropLast(1) }
                    .map { durationStr -> durationStr.toFloat().roundToInt() }
                segmentUrls = lines.filter { line -> line.startsWith("http") }
                var cumulativeSum = 0
                segmentDurations.forEach {
                    cumulativeSum += it
                    cumulativeDurations.add(cumulativeSum)
                }
                segmentDurations.isNotEmpty() && segmentUrls.isNotEmpty()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it) {
                    prepareSegment(0)
                } else {
                    listener.onError()
                }
            }, {
                listener.onError()
                it.printStackTrace()
            })

        textureView?.surfaceTextureListener = this
        return textureView!!
    }

    override fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    override fun setSubtitleVisible(visible: Boolean) {

    }

    override fun seekTo(percent: Int) {
        // getCurrentPosition returns the playlist length, so this is the target in whole seconds.
        // With totals [10, 20, 25] the length is 24500 ms, and 50 percent gives 12250 / 1000 = 12.
        // Before the playlist is parsed the list is empty and last() throws.
        val relativeTime = (getCurrentPosition()*percent/100) / 1000
        // Index of the segment that contains the target time
        val index = cumulativeDurations.indexOfLast { it < relativeTime } + 1
        printIfEnabled(AppSession.isDebug(),"M3u8Player seekTo:$relativeTime  index:$index  $cumulativeDurations")
        // In the example, 12 falls in segment 1 because 10 < 12, at offset 12 - 10 = 2 s. If
        // segment 1 is already playing it seeks to 2000 ms; otherwise segment 1 is prepared from
        // its start and the offset is dropped.
        if (currentIndex == maxOf(0, index)) {
            try {
                player?.seekTo((relativeTime - (if (index == 0) 0 else cumulativeDurations[index - 1])) * 1000L)
            } catch (e: Throwable) {
            }
        } else {
            prepareSegment(maxOf(0, index))
        }
    }

    override fun start() {
        player?.start()
    }

    override fun pause() {
        player?.pause()
    }

    override fun release() {
        // Disposing first stops a late playlist result from preparing a segment on a released
        // player.
        disposable?.dispose()
        disposable = null
        player?.reset()
        player?.release()
        surface?.release()
        surface = null
    }

    private fun prepareSegment(index: Int) {
        listener.setLoading(true)
        currentIndex = index
        player?.stop()
        player?.reset()
        setupListeners()
        if (textureView?.isAvailable != true) {
            textureView?.surfaceTextureListener = this
        } else {
            player?.setSurface(surface)
        }
        player?.setDataSource(segmentUrls[currentIndex])
        player?.prepareAsync()
    }

    override fun getDuration(): Long {
        // Elapsed playlist time is the total of the earlier segments in ms plus the position
        // inside the current one. At index 1, 3000 ms in, with totals [10, 20, 25], this gives
        // 13000.
        return ((if (currentIndex == 0) 0 else cumulativeDurations[currentIndex - 1])*1000L) + (player?.currentPosition ?: 0)
    }

    override fun getCurrentPosition(): Long {
        // The last running total in ms, less 500, so 25 s gives 24500.
        return (cumulativeDurations.last()*1000L) - 500
    }
}
