/*
 * Plays one course video on a SurfaceView with IjkMediaPlayer. The view is placed from a JSON
 * "frame" object, and it reports the start and end of playback through CourseActivity.callCocos.
 * Listeners are wired in init, and play(url) then sets the data source and prepares it
 * asynchronously. The prepared callback announces the start and begins playback. Completion, a
 * player error or a failed play all go through onCompletion, which finishes and removes the view.
 * On pads, a 100 ms timer copies frames into the shared buffer b and JPEG bytes into rawImage.
 * Both b and player are guarded by locking on this view.
 */
package com.dratavia.main_course.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import com.dratavia.abc.extensions.removeFromParent
import com.dratavia.abc.singleactivity.ErrorLogger
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.libdownload.DownloadManager
import com.dratavia.main_course.CourseActivity
import com.dratavia.main_course.ViewSize
import io.reactivex.disposables.Disposable
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class CourseVideoSurface @JvmOverloads constructor(
        context: Context,
        json: JsonHelper,
        private val isPad: Boolean,
        val finish: () -> Unit,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr),
        SurfaceHolder.Callback,
        IMediaPlayer.OnCompletionListener {

    /**
     * Holds the latest sampled frame as JPEG bytes at quality 80, rewritten by the pad-only
     * sampler; it stays null on phones and before the first sample.
     */
    var rawImage: ByteArray? = null
    /**
     * Reusable frame buffer created at the video's size on first capture; in this class it is
     * read, written and recycled only while holding this view's lock.
     */
    var b: Bitmap? = null
    private val viewSize = ViewSize()
    /**
     * Becomes true once the player reports its first rendered frame; the sampler skips ticks until
     * then, and completion or detach clears it.
     */
    private var rendering = false

    /**
     * Set to null by releasePlayer, after which every player?. call in this class does nothing.
     */
    private var player: IjkMediaPlayer? = IjkMediaPlayer()
    private var videoUrl = ""

    private var subscription: Disposable? = null

    init {
        tag = getTagName()
        // The JSON must hold a "frame" object with x, y, width and height; width and height are
        // truncated to whole pixels, e.g. 320.7 becomes 320.
        val frame = json.getObject("frame")
        x = frame.getFloat("x")
        y = frame.getFloat("y")
        layoutParams = ViewGroup.LayoutParams(frame.getFloat("width").toInt(), frame.getFloat("height").toInt())

        // A missing videoUrl becomes the empty string, so the startsWith("http") checks are false
        // until play sets a url.
        videoUrl = json.getString("videoUrl") ?: ""

        // A player error is handled like the end of playback, so the host is told the video
        // finished, and the player is released afterwards.
        player?.setOnErrorListener { mp, what, extra ->
            onCompletion(mp)
            releasePlayer()
            false
        }
        player?.setOnCompletionListener(this)
        // Playback starts only after the asynchronous prepare begun in play finishes; the host is
        // notified first, then the player starts.
        player?.setOnPreparedListener { mp ->
            CourseActivity.callCocos("onVideoBeginRender", JsonHelper().put("videoUrl", videoUrl))
            mp.start()
        }
        player?.setOnInfoListener { _, what, _ ->
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                rendering = true
            }
            false
        }
        // For a remote url, each buffering update at 90 percent or more sends the resume broadcast
        // again; at 89 nothing is sent.
        player?.setOnBufferingUpdateListener { _, percent ->
            if (videoUrl.startsWith("http")) {
                if (percent >= 90) {
                    resumeDownload()
                }
            }
        }

        holder.addCallback(this)
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
    }

    /**
     * The display follows the surface: it is cleared when the surface is destroyed and set again
     * on creation, so the player does not keep a destroyed surface.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        player?.setDisplay(null)
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        player?.setDisplay(holder)
    }

    /**
     * Shared end path for natural completion, player errors and a failed play: clears rendering,
     * runs finish, takes the view out of its parent, then tells the host which url ended.
     */
    override fun onCompletion(mp: IMediaPlayer?) {
        rendering = false
        finish()
        //播放完之后将播放器从父布局移除
        removeFromParent()
        CourseActivity.callCocos("onVideoFinished",
                JsonHelper().put("videoUrl", videoUrl)
        )
    }

    /**
     * Locks on the view so release cannot overlap a frame capture, which reads the player under
     * the same lock.
     */
    private fun releasePlayer() {
        synchronized(this) {
            player?.release()
            player = null
        }
    }

    /**
     * DownloadManager supplies the path to play; a result still starting with http sends the pause
     * broadcast, and any other result sends resume.
     */
    fun play(url: String) {
        //这里设置要播放的视频的url
        videoUrl = url
        val localPath = DownloadManager.getInstance()
                .queryVideo(url)
        context.sendBroadcast(Intent(if (localPath.startsWith("http")) "com.dratavia.abc.huawei.download.pause" else "com.dratavia.abc.huawei.download.resume"))
        // If setting the source or preparing throws, the view ends at once through onCompletion,
        // just as if playback had finished.
        try {
            player?.dataSource = localPath
            //开始异步播放视频
            player?.prepareAsync()
        } catch (e: Throwable) {
            onCompletion(player)
        }
    }

    /**
     * Teardown order: clear rendering, recycle the frame buffer under the lock so a running
     * capture sees it recycled, release the player, resume downloads for a remote url, then stop
     * the frame timer.
     */
    override fun onDetachedFromWindow() {
        rendering = false
        super.onDetachedFromWindow()
        synchronized(this) {
            b?.recycle()
            b = null
        }
        releasePlayer()
        if (videoUrl.startsWith("http")) {
            resumeDownload()
        }
        subscription?.dispose()
    }

    /** Lets the downloads that playing this remote url paused go on. */
    private fun resumeDownload() {
        val intent = Intent("com.dratavia.abc.huawei.download.resume")
        intent.putExtra("url", videoUrl)
        context.sendBroadcast(intent)
    }

    override fun draw(canvas: Canvas?) {
        // Clears the canvas to transparent before the normal drawing runs.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        super.draw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Phones get no sampler. On pads, ticks every 100 ms on the io scheduler pass only while a
        // frame has rendered and the player is playing, and errors go to ErrorLogger.
        if (!isPad) return
        //每100毫秒截取一次当前帧，压缩成JPEG保存到rawImage
        subscription = io.reactivex.Observable.interval(100L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter { rendering && player?.isPlaying ?: false }
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map { currentFrame }
                .subscribe({ bitmap ->
                    synchronized(this@CourseVideoSurface) {
                        // Skips a buffer already recycled on detach; the check and the encoding
                        // both run under the view lock.
                        if (bitmap?.isRecycled != true) ByteArrayOutputStream().use { stream ->
                            bitmap?.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                            stream.flush()
                            rawImage = stream.toByteArray()
                        }
                    }
                }, ErrorLogger)
    }

    /**
     * Copies the player's current frame into b and returns b; b is sized once, so it keeps the
     * first reported video size, and after release the last copied frame is returned unchanged.
     */
    private val currentFrame: Bitmap?
        get() {
            synchronized(this) {
                player?.let {
                    if (b == null) b = Bitmap.createBitmap(it.videoWidth, it.videoHeight, Bitmap.Config.ARGB_8888)
                    it.getCurrentFrame(b)
                }
                return b
            }
        }

    companion object {
        private val TAG = "CourseVideoSurface"

        fun getTagName() = TAG
    }

    /**
     * Refills and returns the same ViewSize instance on every call, so an earlier result changes
     * too; x and y are truncated from floats.
     */
    fun getViewSize(): ViewSize {
        viewSize.x = x.toInt()
        viewSize.y = y.toInt()
        viewSize.width = width
        viewSize.height = height
        return viewSize
    }
}
