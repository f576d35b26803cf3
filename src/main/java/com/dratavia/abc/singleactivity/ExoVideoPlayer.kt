/*
 * Plays a single video URL with ExoPlayer behind the VideoPlayer interface and shows it in a
 * PlayerView with no on-screen controls. createView builds the media source, can merge in an SRT
 * subtitle track, creates the player and view, attaches the event listener and starts preparing.
 * Buffering and ready states are passed to the PlayerListener. Every other method does nothing or
 * returns false or 0 while no player exists, which is before createView and after release.
 */
package com.dratavia.abc.singleactivity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.text.CaptionStyleCompat
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.dratavia.abc.extensions.visibleOrGone

@SuppressLint("CheckResult")
internal class ExoVideoPlayer(
    val listener: PlayerListener
) : VideoPlayer {
    private var player: SimpleExoPlayer? = null
    /**
     * Only the buffering and ready states produce callbacks, and idle and ended are ignored, so
     * this player never calls onCompletion. The player returns to READY after each rebuffer or
     * seek, so onPrepared can fire more than once.
     */
    private val playerListener = object : Player.DefaultEventListener() {
        override fun onPlayerError(error: ExoPlaybackException?) {
            listener.onError()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    listener.setLoading(true)
                }
                Player.STATE_READY -> {
                    listener.setLoading(false)
                    listener.onPrepared()
                }
            }
        }
    }
    private var playerView: PlayerView? = null

    override fun createView(url: String, context: Context, withSubtitle: Boolean): View {
        // The subtitle URL comes from plain text replacement, so "clips/a.mp4" becomes
        // "clips/a.srt", and an HLS URL without ".mp4" is left unchanged.
        val subtitleUrl = url.replace(".mp4", ".srt")
        // This matches ".mp4" anywhere in the URL, not only at the end, and every other URL is
        // treated as HLS.
        var mediaSource: BaseMediaSource = if (url.contains(".mp4")) {
            ExtractorMediaSource.Factory(ProgressiveDataSourceFactory).createMediaSource(Uri.parse(url))
        } else {
            HlsMediaSource.Factory(HlsHttpDataSourceFactory).createMediaSource(Uri.parse(url))
        }
        if (withSubtitle) {
            val subtitleFormat =
                Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, C.SELECTION_FLAG_DEFAULT, null)
            val subtitle = SingleSampleMediaSource.Factory(SubtitleDataSourceFactory)
                .createMediaSource(Uri.parse(subtitleUrl), subtitleFormat, C.TIME_UNSET)
            mediaSource = MergingMediaSource(mediaSource, subtitle)
        }


        player = ExoPlayerFactory.newSimpleInstance(DefaultRenderersFactory(context), DefaultTrackSelector(), DefaultLoadControl())
        playerView =
            PlayerView(context).apply {
                useController = false
                // White text on a transparent background and window, with a black outline around
                // the letters.
                subtitleView.setStyle(
                        CaptionStyleCompat(Color.WHITE, 0, 0, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null)
                )
            }.also { it.player = player }

        // The listener is attached before prepare so that the first buffering and ready
        // transitions are reported.
        player?.addListener(playerListener)
        player?.prepare(mediaSource)

        return playerView!!
    }

    /**
     * This reports the play-when-ready flag, so it is true while buffering as well as while frames
     * are showing.
     */
    override fun isPlaying() = player?.getPlayWhenReady() ?: false

    override fun setSubtitleVisible(visible: Boolean) {
        playerView?.subtitleView?.visibleOrGone(visible)
    }

    override fun seekTo(percent: Int) {
        player?.apply {
            // The target is a share of the total duration in milliseconds, so 200000 ms at 25
            // percent seeks to 50000 ms.
            player?.seekTo((player?.getDuration() ?: 0L) * percent / 100)
        }
    }

    override fun start() {
        player?.setPlayWhenReady(true)
    }

    override fun pause() {
        player?.setPlayWhenReady(false)
    }

    override fun release() {
        player?.apply {
            // The listener is removed before stop so the state change caused by stopping is not
            // passed to the PlayerListener.
            removeListener(playerListener)
            stop()
            release()
        }
        player = null
        playerView = null
    }

    override fun getDuration() = player?.getDuration() ?: 0L

    override fun getCurrentPosition() = player?.getCurrentPosition() ?: 0L
}
