/*
 * Plays the video named by the "url" intent extra on a landscape, immersive screen. A prefix check
 * on the URL picks an M3u8Player directly; otherwise a background UrlChecker request decides
 * whether the ExoVideoPlayer gets subtitles and the subtitle button. Player callbacks drive the
 * UI: onPrepared starts playback and sets up the controls, and a 200 ms ticker copies the position
 * into the seek bar and time label while updatingProgress is true. toggleControls slides the top
 * and bottom bars in or out, and scheduleHide hides them after 4 seconds without input.
 * Subscriptions are collected in disposables, and the player is paused in onPause and released in
 * onDestroy.
 */
package com.dratavia.abc.singleactivity

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.github.ybq.android.spinkit.SpinKitView
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.core.AppSession
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.extensions.finishListener
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.visibleOrGone
import com.dratavia.abc.extensions.showDialog
import com.dratavia.abc.extensions.showMessageDialog
import com.dratavia.abc.utils.CatonMonitor

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

open class SimpleVideoActivity : BaseActivity<PlaybackCallback>(), PlayerListener {
    override fun createPresenter() = null
    private var player: VideoPlayer? = null
    /**
     * Gates the progress ticker. It is false until playback starts and while the user drags the
     * seek bar, so the ticker does not move the thumb under the finger.
     */
    private var updatingProgress = false
    private fun formatTime(i: Long): String {
        return String.format("", i.toInt())
    }

    override fun isImmersive(): Boolean {
        return true
    }

    override fun onCompletion() {
        finish()
    }

    override fun setLoading(visible: Boolean) {
        printIfEnabled(AppSession.isDebug(), "$visible")
        val loading = findViewById<SpinKitView>(R.id.video_loading)
        loading.visibleOrGone(visible)
    }

    override fun onError() {

        showMessageDialog("", "") { dialog, which -> finish() }
    }

    /**
     * Makes onPrepared run its setup once, so later calls neither add a second click subscription
     * nor restart playback.
     */
    private var firstShow = true
    override fun onPrepared() {
        if (firstShow) {
            firstShow = false
            // The duration in whole seconds, for example 125400 ms becomes 125 s, which is split
            // into minutes (125 / 60 = 2) and seconds (125 % 60 = 5). A null player counts as 0.
            val durationS = (player?.getDuration() ?: 0L) / 1000
            findViewById<TextView>(R.id.video_time_all).text = (formatTime(durationS / 60) + ":" + formatTime(durationS % 60))
            findViewById<ConstraintLayout>(R.id.video_bottom).visible()
            // The bars are shown first. Because controlsVisible starts true, this delayed toggle
            // hides them after 1 second.
            findViewById<ConstraintLayout>(R.id.video_bottom).postDelayed({ toggleControls() }, 1000)
            // Taps within 500 ms of an accepted tap are dropped, so a 300 ms slide is not toggled
            // again partway through.
            val disposable = findViewById<FrameLayout>(R.id.video_content).clicks().throttleFirst(500, TimeUnit.MILLISECONDS).subscribe { toggleControls() }
            disposable.addTo(disposables)
            player?.start()
            updatingProgress = true
            // A selected play button means playing. The click handler and onResume rely on this.
            findViewById<ImageView>(R.id.video_play).isSelected = true
        }
    }

    override fun isPortrait(): Boolean {
        return false
    }

    private var url: String = ""

    override fun loadData() {
        try {
            url = intent.getStringExtra("url")
        } catch (throwable: Throwable) {
            // If reading the extra throws, the dialog callback closes the screen and no player is
            // created.
            showDialog("", "") { finish() }
            return
        }
        if (url.startsWith("")) {
            attachUrlPlayer(url)
        } else {
            // The reachability check runs on an IO thread and its result is handled on the main
            // thread. The checker gets a rewritten URL, but the player gets the original.
            val disposable = Observable
                    .fromCallable(UrlChecker(url.replace("", "")))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ flag ->
                        findViewById<ImageView>(R.id.video_zimu).visibleOrGone(flag)
                        // The flag is true only when the checked URL answered HTTP 200. It both
                        // shows the subtitle button and enables subtitles in the player.
                        attachPlayer(url, flag)
                    }, {
                        it.printStackTrace()
                        // Any failure, such as a timeout or an IO error, still plays the video,
                        // but without subtitles.
                        attachPlayer(url, false)
                    })
            disposable.addTo(disposables)
        }
    }

    private fun attachUrlPlayer(url: String) {
        player = M3u8Player(this)
        // The player view goes into video_content, the same frame whose taps toggle the controls.
        findViewById<FrameLayout>(R.id.video_content).addView(player!!.createView(url, this@SimpleVideoActivity, false))
    }

    private fun attachPlayer(url: String, showZimu: Boolean) {
        player = ExoVideoPlayer(this)
        findViewById<FrameLayout>(R.id.video_content).addView(player!!.createView(url, this@SimpleVideoActivity, showZimu))
    }

    override fun initViews() {

        findViewById<ImageView>(R.id.video_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.video_play).setOnClickListener {
            // The play button toggles pause or start based on its selected state, then flips that
            // state. scheduleHide restarts the 4-second hide timer.
            if (it.isSelected)
                player?.pause()
            else
                player?.start()
            it.isSelected = !it.isSelected
            scheduleHide()
        }
        findViewById<SeekBar>(R.id.video_seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is read as a percentage of the duration. For example, 50 of 200000 ms
                // gives 100000 ms, which is 100 s and shown as 1:40. This also runs when the
                // ticker sets progress.
                val position = progress / 100f * player!!.getDuration()
                val duration = position.toLong() / 1000
                findViewById<TextView>(R.id.video_time).text = (formatTime(duration / 60) + ":" + formatTime(duration % 60))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                updatingProgress = false
                // Cancels any pending auto-hide while the thumb is held.
                hideDisposable?.dispose()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Seeks using the bar's progress value, then resumes the ticker and restarts the
                // hide timer.
                player?.seekTo(seekBar?.progress ?: 0)
                updatingProgress = true
                scheduleHide()
            }

        })
        findViewById<ImageView>(R.id.video_zimu).setOnClickListener {
            // The current selected state is passed before it is flipped, so a selected button
            // shows subtitles and then becomes unselected.
            player?.setSubtitleVisible(findViewById<ImageView>(R.id.video_zimu).isSelected)
            findViewById<ImageView>(R.id.video_zimu).isSelected = !findViewById<ImageView>(R.id.video_zimu).isSelected
            scheduleHide()
        }
        // Ticks every 200 ms on the main thread. A tick is skipped unless updates are enabled and
        // the player reports that it is playing.
        val disposable = Observable.interval(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { updatingProgress && player?.isPlaying() ?: false }
                .subscribe {
                    val position = (player?.getCurrentPosition() ?: 0L) / 1000
                    findViewById<TextView>(R.id.video_time).text = (formatTime(position / 60) + ":" + formatTime(position % 60))
                    // Position as a percentage of duration, for example 30000 of 120000 ms gives
                    // 25.
                    findViewById<SeekBar>(R.id.video_seekBar).progress = ((player?.getCurrentPosition()
                            ?: 0L).toFloat() / (player?.getDuration()?.toFloat() ?: 0f) * 100).toInt()
                    // Playback reached the end
                    if (findViewById<SeekBar>(R.id.video_seekBar).progress == 100) {
                        // Reaching 100 finishes with RESULT_OK. onCompletion finishes without
                        // setting a result.
                        setResult(RESULT_OK)
                        finish()
                    }
                }
        disposable.addTo(disposables)
    }

    /**
     * Starts true so that the first toggle hides the bars.
     */
    private var controlsVisible = true
    private var hideDisposable: Disposable? = null
    private fun toggleControls() {
        // Cancels any running slide and pending hide, so rapid toggles start from a clean state.
        findViewById<ConstraintLayout>(R.id.video_bottom).clearAnimation()
        findViewById<ConstraintLayout>(R.id.video_top).clearAnimation()
        hideDisposable?.dispose()
        if (controlsVisible) {
            // The bars become gone only when the slide-out finishes, through the finish listener.
            findViewById<ConstraintLayout>(R.id.video_bottom).startAnimation(createAnimation(R.anim.slide_bottom_out_self) { findViewById<ConstraintLayout>(R.id.video_bottom).gone() })
            findViewById<ConstraintLayout>(R.id.video_top).startAnimation(createAnimation(R.anim.slide_top_out_self) { findViewById<ConstraintLayout>(R.id.video_top).gone() })
        } else {
            findViewById<ConstraintLayout>(R.id.video_bottom).startAnimation(createAnimation(R.anim.slide_bottom_in_self))
            // The bars are made visible immediately so the slide-in can be seen, and scheduleHide
            // then arms the auto-hide.
            findViewById<ConstraintLayout>(R.id.video_bottom).visible()
            findViewById<ConstraintLayout>(R.id.video_top).startAnimation(createAnimation(R.anim.slide_top_in_self))
            findViewById<ConstraintLayout>(R.id.video_top).visible()
            scheduleHide()
        }
        // Flipped after the animations start, so the flag holds the state just requested.
        controlsVisible = !controlsVisible
    }

    private fun scheduleHide() {
        hideDisposable?.dispose()
        // Each call replaces the previous timer. The visibility check stops a late timer from
        // reopening bars that are already hidden.
        hideDisposable = Observable.timer(4, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (controlsVisible) {
                toggleControls()
            }
        }
    }

    private fun createAnimation(animRes: Int, listener: (() -> Unit)? = null): Animation {
        return AnimationUtils.loadAnimation(this, animRes).apply {
            // Overrides the resource's duration with 300 ms for all four slides.
            duration = 300
            finishListener(listener)
            interpolator = AccelerateDecelerateInterpolator()
        }
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Playback restarts only if it was playing before onPause paused it.
        if (findViewById<ImageView>(R.id.video_play).isSelected) {
            player?.start()
        }
        CatonMonitor.channel = url
    }

    override fun onDestroy() {
        // The player is released before the base class tears down.
        player?.release()
        super.onDestroy()
    }

    /**
     * Used as the callable for fromCallable. It returns true only for an HTTP 200 response.
     */
    private class UrlChecker internal constructor(private val url: String) : Callable<Boolean> {

        @Throws(IOException::class)
        override fun call(): Boolean {
            return isUrlReachable()
        }

        private fun isUrlReachable(): Boolean {
            var reachable = false
            // URLs that fail the prefix check are reported unreachable without a request.
            if (url.startsWith("")) {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.readTimeout = 5000  //毫秒
                connection.connectTimeout = 5000 //毫秒
                // Exceptions from responseCode propagate to the error handler in loadData.
                // disconnect still runs because it is in the finally block.
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        reachable = true
                    }
                } finally {
                    connection.disconnect()
                }
            }
            return reachable
        }
    }
}
