/*
 * Plays one video clip in a SurfaceView layered over the course layout, using an IjkMediaPlayer
 * fed with the source DownloadManager returns for url. The init block sizes and places the view
 * from the ActionDetail, wires the player listeners, starts a loading watchdog and calls
 * prepareAsync. The surface callbacks attach and detach the player's display. Preparing cancels
 * the watchdog, and each buffering start restarts it. On completion the player is released, finish
 * runs and the view removes itself, and detaching disposes the timer and releases the player.
 */
package com.dratavia.abc.nroom.aview

import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.RelativeLayout

import com.orhanobut.logger.Logger
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.extensions.alphaAnim
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.nroom.RoomActivity
import com.dratavia.abc.nroom.RoomCourseFragment
import com.dratavia.libdownload.DownloadManager

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmOverloads

import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class CourseVideo @JvmOverloads constructor(
        val fragment: RoomCourseFragment, val detail: ActionDetail, val url: String,
        sizeScale: Float, xFactor: Int, yFactor: Int, val isMuted: Boolean, cid: String,
        val finish: () -> Unit, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : SurfaceView(fragment.context, attrs, defStyleAttr), SurfaceHolder.Callback {

    companion object

    /**
     * Nullable so onDetachedFromWindow can drop it; every later call uses ?., so calls made after
     * detach do nothing.
     */
    private var player: IjkMediaPlayer? = IjkMediaPlayer()

    private var timerDisposable: Disposable? = null

    init {
        tag = "CourseVideo"

        // Size scales by one float, while position uses separate integer factors: width 200 with
        // sizeScale 1.5 gives 300 px, and pos.x 10 with xFactor 3 gives x 30.
        layoutParams = RelativeLayout.LayoutParams((detail.size.width * sizeScale).toInt(),
                (detail.size.height * sizeScale).toInt())

        x = (detail.pos.x * xFactor).toFloat()
        y = (detail.pos.y * yFactor).toFloat()

        bringToFront()

        val source = DownloadManager.getInstance().queryVideo(url)

        Logger.i("播放儿歌：$source")
        player?.dataSource = source
        // finish runs before removeView, and removal triggers onDetachedFromWindow; the cast
        // assumes the parent is a RelativeLayout.
        player?.setOnCompletionListener { _ ->
            player?.release()
            finish()
            (parent as RelativeLayout).removeView(this)
        }
        // Cancels the loading watchdog, mutes before start when asked, then fades the view in over
        // 200 ms.
        player?.setOnPreparedListener {
            timerDisposable?.dispose()
            if (isMuted) {
                it.setVolume(0f, 0f)
            }

            it.start()
            alphaAnim(0f, 1f, 200L, null)
        }
        player?.setOnInfoListener { mp, what, extra ->
            when (what) {
                IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    bufferStartTime = System.currentTimeMillis()

                    Logger.i("开始缓冲是否为position：${mp?.currentPosition}")
                    // A stall counts only once playback has passed position 0, so the initial load
                    // before the first frame is never reported as a pause.
                    buffering = (mp?.currentPosition ?: 0L) > 0L

                    // Restarts the watchdog, here with an empty timeout callback.
                    startCountdown {}
                }
                IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    timerDisposable?.dispose()

                    // Example: a start at 1000 ms and an end at 1080 ms gives 80 ms, which is
                    // reported; a 40 ms stall is only logged.
                    if (bufferStartTime != 0L && buffering) {
                        buffering = false
                        val bufferTime = System.currentTimeMillis() - bufferStartTime
                        Logger.i("卡顿多少毫秒：$bufferTime")
                        if (bufferTime > 50) {
                            fragment.hostActivity?.roomService?.reportVideoPause(bufferTime, mp?.dataSource
                                    ?: "")
                        }
                    }
                }
            }

            // Returning false marks the info event as not handled.
            false
        }

        holder.addCallback(this)
        Logger.i("${detail.resourceID} $sizeScale")
        // Together with the TRANSLUCENT format set in surfaceCreated, this puts the surface above
        // the window while its clear areas stay see-through.
        setZOrderOnTop(true)
        // This watchdog covers the initial preparation and has no timeout callback.
        startCountdown()

        player?.prepareAsync()
    }

    /**
     * These initializers run after the init block; that ordering only works because the listeners
     * that write them fire later.
     */
    private var bufferStartTime = 0L

    private var buffering = false

    override fun surfaceCreated(holder: SurfaceHolder?) {
        holder?.setFormat(PixelFormat.TRANSLUCENT)
        player?.setDisplay(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        player?.setDisplay(null)
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        timerDisposable?.dispose()
        player?.release()
        player = null
    }

    override fun draw(canvas: Canvas?) {
        // Clears to fully transparent before drawing, so nothing opaque sits behind the video.
        canvas?.drawColor(0, PorterDuff.Mode.CLEAR)
        super.draw(canvas)
    }

    fun setPaused(paused: Boolean) {
        // Any throwable from the player is caught and printed, so callers never see a failure.
        try {
            if (paused) player?.pause()
            else player?.start()

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Loading watchdog: after 2 seconds reports the delay and warns about the network,
     * after 6 seconds stops the player and shows the loading error.
     */
    private fun startCountdown(onTimeout: (() -> Unit)? = null) {
        timerDisposable?.dispose()
        // Disposing first keeps a single watchdog. interval emits ticks 0 to 6, one per second
        // with the first after one second, so tick 2 arrives at about 3 s and tick 6 at about 7 s.
        timerDisposable = Flowable.interval(1, TimeUnit.SECONDS).take(7)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    when (it) {
                        2L -> {
                            fragment.hostActivity?.roomService?.reportNetDelay(player?.dataSource
                                    ?: "", player?.currentPosition ?: 0L)
                            fragment.toast("网络似乎不太好，视频加载中~")
                        }
                        6L -> {
                            onTimeout?.invoke()

                            fragment.hostActivity?.resetStudentText()
                            // stop and reset leave the player idle without a data source.
                            player?.stop()
                            player?.reset()

                            // Only shows the error while the fragment still has a context.
                            if (fragment.context != null) {
                                (fragment.activity as? RoomActivity)?.showCourseLoadingError()
                            }
                        }
                        else -> {
                        }
                    }
                }
    }
}
