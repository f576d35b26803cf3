/*
 * Shows one video in a TextureView placed from a JSON "frame" and reports what playback does.
 * play(url) builds a fresh IjkMediaPlayer for a new url, resolves the url through
 * DownloadManager.queryVideo, broadcasts a download pause for a remote source or a resume for a
 * local one, prepares the player asynchronously and starts a two-second stall timer. onPrepared
 * and the end of buffering cancel that timer, and buffering that starts mid-playback starts it
 * again. callBack gets false with the source once the video is prepared, and true when it
 * completes or fails. Leaving the window disposes both timers, resumes downloads for a remote
 * source and releases the player.
 */
package com.dratavia.main_course

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import com.orhanobut.logger.Logger
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.libdownload.DownloadManager
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class CourseVideo @JvmOverloads constructor(
        activity: CourseActivity,
        json: JsonHelper,
        private val volumeOn: Boolean,
        private val captureEnabled: Boolean,
        val callBack: (Boolean, String) -> Unit,
        attributeSet: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TextureView(activity, attributeSet, defStyleAttr),
        TextureView.SurfaceTextureListener,
        IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener {

    companion object {
        val videoTag = "course_video"
    }

    /**
     * Held weakly, so stall and delay reports are sent only while the activity still exists.
     */
    val wActivity = WeakReference(activity)
    /**
     * Wall-clock millisecond time at which the latest buffering started; it stays 0 until the
     * first buffering start.
     */
    private var dCount = 0L
    /**
     * True only when buffering started at a position above 0. This separates a mid-playback stall
     * from the first load and gates the report at buffering end.
     */
    private var debud = false
    /**
     * Stall timer from setd; it is disposed as soon as playback is confirmed to be going.
     */
    private var dSub: io.reactivex.disposables.Disposable? = null
    private var dCap: io.reactivex.disposables.Disposable? = null
    /**
     * Bytes of the latest captured JPEG frame; null until the first capture, then replaced on each
     * capture.
     */
    var rawImage: ByteArray? = null
    /**
     * This first player gets the JSON url but no listeners, which are registered only in
     * initPlayer.
     */
    private var player: IjkMediaPlayer? = IjkMediaPlayer()
    val viewSize = ViewSize()

    init {
        tag = videoTag
        val frame = json.getObject("frame")
        x = frame.getFloat("x")
        y = frame.getFloat("y")
        val frameWidth = frame.getFloat("width").toInt()
        val frameHeight = frame.getFloat("height").toInt()
        layoutParams = ViewGroup.LayoutParams(frameWidth, frameHeight)
        player?.setDataSource(json.getString("videoUrl"))
        // Surface callbacks attach the texture's surface to whichever player is current.
        setSurfaceTextureListener(this)
        viewSize.x = x.toInt()
        viewSize.y = y.toInt()
        viewSize.width = frameWidth
        viewSize.height = frameHeight
    }

    /**
     * Url last passed to play. An empty value makes the next play of any url rebuild the player,
     * and completion, a stall and resetPlayer all clear it.
     */
    private var currentUrl = ""

    override fun onBufferingUpdate(mp: IMediaPlayer?, percent: Int) {
        // Only remote sources buffered to at least 90 percent get through; for example 95 on an
        // http source sends a resume, while 50, or any local file, returns.
        if (!((mp?.dataSource)?.startsWith("http") ?: false) || percent < 90) return
        resumeDownload(mp?.dataSource)
    }

    /** Lets the downloads that playing this remote url paused go on. */
    private fun resumeDownload(url: String?) {
        context.sendBroadcast(Intent("com.dratavia.abc.huawei.download.resume").apply {
            putExtra("url", url)
        })
    }

    override fun onCompletion(mp: IMediaPlayer?) {
        // Cleared so that replaying the same url rebuilds the player instead of calling start on a
        // finished one.
        currentUrl = ""
        callBack(true, mp?.dataSource ?: "")
    }

    override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
        Logger.i("NewTeacherFragment,onError:" + what + " " + extra)
        dSub?.dispose()
        dSub = null
        player?.release()
        // With player null, every later player?. call does nothing until play rebuilds it.
        player = null
        onCompletion(mp)
        return false
    }

    override fun onPrepared(mp: IMediaPlayer?) {
        CourseActivity.callCocos("onVideoThroughOK", "")
        dSub?.dispose()
        dSub = null
        callBack(false, mp?.dataSource ?: "")
        val ratio = (if (volumeOn) 1.0f else 0.0f)
        mp?.setVolume(ratio, ratio)
        mp?.start()
    }

    override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
        when (what) {
            IMediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                dCount = System.currentTimeMillis()
                Logger.i("开始缓冲是否为position：" + mp?.currentPosition)
                // Buffering at position 0 is the first load and is not treated as a stall.
                debud = (mp?.currentPosition ?: 0L) > 0
                if (debud) {
                    setd()
                }
            }
            IMediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                CourseActivity.callCocos("onVideoThroughOK", "")
                dSub?.dispose()
                dSub = null
                // A start at 1000 ms and an end at 1300 ms give 300, which is over 50 and is
                // reported; a 40 ms gap is not reported. An end without a recorded start is
                // skipped.
                if (dCount != 0L && debud) {
                    debud = false
                    val duration = System.currentTimeMillis() - dCount
                    Logger.i("卡顿多少毫秒：" + duration)
                    if (duration > 50) {
                        wActivity.get()?.conn?.reportVideoPause(duration, mp?.dataSource
                                ?: "")
                    }
                }
            }
        }
        return false
    }

    // Reports a stall if playback has not resumed within two seconds
    private fun setd() {
        dSub?.dispose()
        // The timer runs on the io scheduler but fires on the main thread, so the callback touches
        // the player on the main thread. Disposing first keeps only one timer pending.
        dSub = io.reactivex.Observable.timer(2, TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer<Long> {
                    // Cleared so a later play of the same url rebuilds the player.
                    currentUrl = ""
                    CourseActivity.callCocos("onVideoStalled", "")
                    wActivity.get()?.conn?.reportNetDelay(player?.dataSource ?: "", player?.currentPosition ?: 0)
                })
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, p1: Int, p2: Int) {
        player?.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, p1: Int, p2: Int) {
        player?.setSurface(Surface(surface))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With capture off, no interval is ever created, so dCap stays null.
        if (!captureEnabled) return
        // Captures a JPEG frame every 100 ms while the video is playing
        dCap = io.reactivex.Observable.interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(io.reactivex.functions.Predicate<Long> { player?.isPlaying ?: false })
                .subscribe(io.reactivex.functions.Consumer<Long> {
                    val outputStream = ByteArrayOutputStream()
                    outputStream.use { outputStream ->
                        var tempBitmap = getBitmap()
                        if (tempBitmap != null) {
                            // Quality 80. A null getBitmap, for example before the surface is
                            // ready, leaves rawImage unchanged.
                            tempBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                            outputStream.flush()
                            rawImage = outputStream.toByteArray()
                        }
                    }
                }, io.reactivex.functions.Consumer<Throwable> { it.printStackTrace() })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dSub?.dispose()
        dSub = null
        dCap?.dispose()
        dCap = null
        // A remote source paused downloads in play(), so they are resumed when the view goes.
        val source = player?.dataSource
        if (source?.startsWith("http") == true) {
            resumeDownload(source)
        }
        // The player is stopped, then released, then nulled, so later calls do nothing.
        player?.stop()
        player?.release()
        player = null
    }

    fun resetPlayer(url: String) {
        // Keeps the same player instance. Clearing currentUrl makes the next play of any url
        // rebuild it.
        player?.stop()
        player?.reset()
        currentUrl = ""
    }

    fun pausePlayer(url: String) {
        player?.pause()
    }

    /**
     * Registers this view as the player's info, prepared, error, completion and buffering
     * listener. No surface is set here; play sets it.
     */
    private fun initPlayer() {
        player = IjkMediaPlayer()
        player?.setOnInfoListener(this)
        player?.setOnPreparedListener(this)
        player?.setOnErrorListener(this)
        player?.setOnCompletionListener(this)
        player?.setOnBufferingUpdateListener(this)
    }

    fun applyFrame(value: JsonHelper) {
        var frame = value.getObject("frame")
        x = frame.getFloat("x")
        y = frame.getFloat("y")
        var lp = layoutParams
        lp.width = frame.getFloat("width").toInt()
        lp.height = frame.getFloat("height").toInt()
        // Reassigning layoutParams makes the new size take effect. viewSize keeps the values from
        // init.
        layoutParams = lp
    }

    fun prepareUrl(url: String) {

    }

    fun play(url: String) {
        // An empty url leaves the player untouched, but currentUrl still becomes empty and the
        // surface is still attached.
        if (url.isNotEmpty()) {
            // A url that differs from the last one rebuilds the player; the same url just resumes
            // it with start.
            if (currentUrl != url) {
                player?.stop()
                player?.reset()
                player?.release()
                initPlayer()
                val vurl = DownloadManager.getInstance().queryVideo(url)
                // A resolved value starting with "http" streams from the network, so downloads are
                // paused; any other value resumes them.
                context.sendBroadcast(Intent(if (vurl.startsWith("http")) "com.dratavia.abc.huawei.download.pause" else "com.dratavia.abc.huawei.download.resume"))
                player?.setDataSource(vurl)
                player?.prepareAsync()
                // onPrepared disposes this timer, so a prepare that takes longer than two seconds
                // is reported as a stall.
                setd()
            } else {
                player?.start()
            }
        }
        currentUrl = url
        // If the texture exists, its surface is attached now; otherwise onSurfaceTextureAvailable
        // attaches it later.
        if (isAvailable) {
            player?.setSurface(Surface(surfaceTexture))
        } else {
            setSurfaceTextureListener(this)
        }
    }

    /**
     * Returning true tells TextureView that it may release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(p0: SurfaceTexture?): Boolean = true

    override fun onSurfaceTextureUpdated(p0: SurfaceTexture?) {

    }
}
