/*
 * Plays the teacher video for a room screen and finishes timeline actions for a
 * TimelineNodeRunner. handleAction either finishes an action after a fixed delay or, for a video
 * action, stores it in pendingActions and starts playback through playUrl. playUrl rebuilds the
 * IjkMediaPlayer and arms a seven-tick countdown. The inner PlayerListener then handles player
 * events: on prepare it starts or pauses playback, on completion it finishes the stored video
 * action, and on stalls or errors it reports to the host's room service. The paused, muted and
 * autoPlay flags are shared between the public setters and these callbacks.
 */
package com.dratavia.abc.nroom

import android.view.SurfaceView
import android.view.animation.AlphaAnimation
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.orhanobut.logger.Logger
import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseFragment
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.extensions.isGone
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.visibleOrGone
import com.dratavia.abc.extensions.finishListener
import com.dratavia.abc.extensions.toast
import com.dratavia.libdownload.DownloadManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import java.io.File
import java.util.concurrent.TimeUnit

class RoomTeacherFragment : BaseFragment<PlaybackCallback,RoomActivity>() {

    private var mediaPlayer: IjkMediaPlayer? = null
    /**
     * Written by onPause, setPaused, setPausedState and restore. Read by onPrepared and by the
     * TeacherTest_ delay to decide whether to start playback or finish the action.
     */
    private var paused: Boolean = false
    private var timerDisposable: Disposable? = null
    /**
     * True when the video action's courseTeacherExchange is 1, and passed to setCourseMinimized
     * once the video is prepared.
     */
    private var teacherExchange: Boolean = false
    private var loading = false
    private var retryCount = 0

    private var muted = false
    /**
     * Keyed by action type, and only "PlayVideo_" is stored, so a new video action replaces the
     * previous one.
     */
    private val pendingActions = HashMap<String, PendingAction>()
    /**
     * One listener instance serves every player that resetPlayer builds, so hasError and the stall
     * fields carry over from one video to the next.
     */
    private val playerListener = PlayerListener()

    override fun initData() {
    }

    /**
     * interval emits 0, 1, 2… with the first value after one second, and take(7) stops after 6.
     * Tick 2 therefore fires about three seconds in and tick 6 about seven seconds in.
     */
    private fun startCountdown(callback: (() -> Unit)?=null) {
        // Disposing first keeps only one countdown alive; onPrepared, BUFFERING_END and onError
        // dispose it to cancel the warning and the give-up.
        timerDisposable?.dispose()
        timerDisposable = Observable.interval(1, TimeUnit.SECONDS).take(7).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            when (it){
                2L -> {
                    // Falls back to an empty source and position 0 when no player exists.
                    hostActivity?.roomService?.reportNetDelay(mediaPlayer?.dataSource?:"",mediaPlayer?.currentPosition?:0L)
                    toast("网络似乎不太好，视频加载中~")
                }

                6L -> {
                    // The player is released before stopPlayback runs, so stopPlayback finds
                    // mediaPlayer null and only shows the cover. The callback lets onInfo mark the
                    // stall as an error.
                    mediaPlayer?.release()
                    mediaPlayer = null
                    callback?.invoke()
                    hostActivity?.resetStudentText()
                    stopPlayback()
                    hostActivity?.showCourseLoadingError()
                }
            }
        }
    }

    override fun initViews() {
        // Puts this video surface above other regular surfaces in the window.
        view!!.findViewById<SurfaceView>(R.id.teacher_surfaceView).setZOrderMediaOverlay(true)
    }

    override fun createPresenter(): PlaybackCallback? {
        return null
    }

    fun handleAction(actionEngine: TimelineNodeRunner, action: Action) {
        when(action.actionType){
            "PlayVideo_"->{
                // When lessonSelected is set, the video is skipped and the action finishes after
                // 800 ms.
                if (AppSettings.lessonSelected) {
                    view!!.findViewById<TextView>(R.id.teacher_text).postDelayed({
                        actionEngine.finishAction(action)
                    }, 800)
                    return
                }
                teacherExchange = action.detail.courseTeacherExchange == 1
                // Stored so that onPrepared can read sayNameTime and onCompletion can finish this
                // action.
                pendingActions["PlayVideo_"] = PendingAction(actionEngine, action)
                playUrl(action.detail.url)
                return
            }
            "TeacherTest_"->{
                // While paused, the test text is neither shown nor finished, so the runner waits
                // on it.
                if (this.paused) {
                    return
                }
                view!!.findViewById<TextView>(R.id.teacher_text).visible()
                view!!.findViewById<TextView>(R.id.teacher_text).text = action.comment
                view!!.findViewById<TextView>(R.id.teacher_text).postDelayed({
                    // Re-checked after 5 seconds, so pausing while the text is shown keeps the
                    // action open.
                    if (isPaused().not()) {
                        actionEngine.finishAction(action)
                    }
                }, 5000)
                return
            }
            "GetTimelineByCallFunction_Native_"->{ actionEngine.finishAction(action); return }
        }
        // Any other action type finishes after 3000 ms, posted on the teacher_text view.
        view!!.findViewById<TextView>(R.id.teacher_text).postDelayed({
            actionEngine.finishAction(action)
        }, 3000)

    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
    }
    fun isMuted(): Boolean {
        return muted
    }

    private fun playUrl(url: String) {
        // Returns before touching the player when the fragment is detached.
        if (activity == null) {
            return
        }
        retryCount = 0

        Logger.i("NewTeacherFragment,play:$url")
        // The countdown starts before prepareAsync, so a slow prepare shows the network toast at
        // tick 2 and gives up at tick 6.
        startCountdown()
        resetPlayer()
        // The source may be a local path or an http URL. The listener tells the two apart by the
        // "http" prefix.
        mediaPlayer?.dataSource = DownloadManager.getInstance().queryVideo(url)
        mediaPlayer?.setDisplay(view!!.findViewById<SurfaceView>(R.id.teacher_surfaceView).holder)
        mediaPlayer?.prepareAsync()
        loading = false
    }

    /**
     * Releases any old player and creates a new one. All six listener interfaces route to
     * playerListener.
     */
    private fun resetPlayer() {
        mediaPlayer?.release()
        mediaPlayer = null
        mediaPlayer = IjkMediaPlayer()
        mediaPlayer?.setOption(4, "reconnect", 1L)
        mediaPlayer?.setOnPreparedListener(playerListener)
        mediaPlayer?.setOnCompletionListener(playerListener)
        mediaPlayer?.setOnInfoListener(playerListener)
        mediaPlayer?.setOnSeekCompleteListener(playerListener)
        mediaPlayer?.setOnBufferingUpdateListener(playerListener)
        mediaPlayer?.setOnErrorListener(playerListener)
    }

    override fun onPause() {
        paused = true
        super.onPause()
        // paused is set before pausing, so a prepare that completes later pauses instead of
        // starting.
        mediaPlayer?.pause()
        // Detaches the surface; setPaused(false) attaches it again before start.
        mediaPlayer?.setDisplay(null)
    }

    fun setCoverVisible(visible: Boolean) {

            view?.findViewById<LottieAnimationView>(R.id.teacher_cover)?.visibleOrGone(visible)
    }

    fun stopPlayback() {
        // stop then reset leaves the same instance idle rather than releasing it.
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        view?.findViewById<LottieAnimationView>(R.id.teacher_cover)?.visible()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        // Drops the stored video action and cancels the countdown so no callback reaches the
        // destroyed view.
        pendingActions.clear()
        timerDisposable?.dispose()
        timerDisposable = null
    }

    /**
     * Pauses or resumes the player, unlike setPausedState, which only records the flag.
     */
    fun setPaused(paused: Boolean) {
        this.paused = paused
        if (paused) {
            mediaPlayer?.pause()
        } else {
            mediaPlayer?.setDisplay(view!!.findViewById<SurfaceView>(R.id.teacher_surfaceView).holder)
            mediaPlayer?.start()
            fadeOutCover()
        }
    }

    fun setPausedState(paused: Boolean) {
        this.paused = paused
    }

    fun isPaused(): Boolean {
        return paused
    }

    fun restore() {
        // Clears the flag and shows the cover without starting the player.
        this.paused = false
        setCoverVisible(true)
    }

    fun isVideoPlaying():Boolean{
        return  mediaPlayer != null && mediaPlayer!!.isPlaying
    }

    private fun fadeOutCover(){
        val cover = view?.findViewById<LottieAnimationView>(R.id.teacher_cover)
        // Only a visible cover is faded: a 300 ms alpha animation, then the view is set to gone.
        if(cover?.isGone()==false){
            val alphaAnimation = AlphaAnimation(1f, 0f).apply { duration = 300 }
            alphaAnimation.finishListener {
                view?.findViewById<LottieAnimationView>(R.id.teacher_cover)?.gone()
            }
            view?.findViewById<LottieAnimationView>(R.id.teacher_cover)?.startAnimation(alphaAnimation)
        }
    }

    private var autoPlay = true
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    fun isAutoPlay(): Boolean {
        return autoPlay
    }

    /**
     * position is ignored; this only re-enables autoPlay.
     */
    fun setScene(position: Int) {
        autoPlay=true
    }

    /**
     * Gathers the six player callback interfaces so one object can be registered for all of them.
     */
    abstract class PlayerListenerBase : IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnSeekCompleteListener

    inner class PlayerListener: PlayerListenerBase(){

        private var bufferStartTime  = 0L//卡顿开始时间
        private var stallDetected = false//是否卡卡顿
        /**
         * Set by onError and by the countdown started on buffering. Cleared in onPrepared. While
         * true, onCompletion does not finish the video action.
         */
        var hasError: Boolean = false

        override fun onBufferingUpdate(mp: IMediaPlayer?, percent: Int) {
            // Once an http stream reports at least 90 percent buffered, the download of the same
            // source is resumed.
            if (mp != null && mp.dataSource?.startsWith("http") == true && percent >= 90) {
                DownloadManager.getInstance().resume(mp.dataSource)
            }
        }

        override fun onCompletion(mp: IMediaPlayer?) {
            mediaPlayer?.release()
            mediaPlayer = null
            (activity as RoomActivity).setPlayEnabled(false)
            // The player is released and play disabled first, but a failed video does not advance
            // the timeline.
            if(hasError){return}
            Logger.i("NewTeacherFragment,onCompletion")
            pendingActions["PlayVideo_"]?.apply { actionEngine.finishAction(action) }
            timerDisposable?.dispose()
            timerDisposable = null
        }

        override fun onPrepared(mp: IMediaPlayer?) {
            hostActivity?.setCourseMinimized(teacherExchange)
            if(isMuted() && mp!=null){mp.setVolume(0f,0f)}
            timerDisposable?.dispose()
            (activity as RoomActivity).setPlayEnabled(true)
            timerDisposable?.dispose()
            this.hasError = false
            Logger.i("NewTeacherFragment,onPrepared ${isPaused()}")
            if (!isPaused()) {
                paused = false
                // Playback starts when not in replay mode or when autoPlay is off. In replay mode
                // with autoPlay on, the player stays prepared and the host is told through
                // onLoadPartDone.
                if((hostActivity?.isReplayMode()==false) || (isAutoPlay().not())){
                    mp?.start()
                    if((hostActivity?.isReplayMode()==false) || (isMuted().not())) {
                            pendingActions["PlayVideo_"]?.apply {
                            // Each sayNameTime value is a delay in milliseconds plus 60. For
                            // example, 1500 calls onSayNameTime 1560 ms after start.
                            action.detail?.sayNameTime?.forEach {
                                view!!.findViewById<SurfaceView>(R.id.teacher_surfaceView).postDelayed({
                                    (activity as? RoomActivity)?.apply { onSayNameTime() }
                                }, it + 60)
                            }
                        }
                    }
                    fadeOutCover()
                }else{
                    hostActivity?.onLoadPartDone()
                }
            } else {
                mp?.pause()
            }
        }

        override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
            when (what) {
                IMediaPlayer.MEDIA_INFO_BUFFERING_START->{
                    bufferStartTime = System.currentTimeMillis()
                    Logger.i("开始缓冲是否为position：${mp?.currentPosition}")
                    // A buffering start at position 0 is the initial load and is not counted as a
                    // stall.
                    stallDetected = (mp?.currentPosition?:0L) > 0L
                    // If buffering lasts until tick 6, the player is dropped and hasError set, so
                    // a later completion is ignored.
                    startCountdown { this.hasError = true }
                }
                IMediaPlayer.MEDIA_INFO_BUFFERING_END->{
                    timerDisposable?.dispose()
                    // Only stalls are measured. A start at 10000 and end at 10120 reports 120 ms;
                    // 50 ms or less is not reported.
                    if ( bufferStartTime != 0L && stallDetected ) {//卡顿开始时间开始到结束是卡顿大于50毫秒
                        stallDetected = false
                        val stallTime = System.currentTimeMillis() - bufferStartTime
                        Logger.i("卡顿多少毫秒：$stallTime")
                        if( stallTime>50 ) {
                            hostActivity?.roomService?.reportVideoPause(stallTime, mp?.dataSource ?: "")
                        }
                    }
                }

            }
            // Returning false leaves the info event to the player's default handling.
            return false
        }
        override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
            Logger.i("NewTeacherFragment,onError:$what $extra")
            // Marked before releasing so a completion callback for this player does not finish the
            // action.
            this.hasError = true
            timerDisposable?.dispose()
            hostActivity?.showCourseLoadingError()
            hostActivity?.roomService?.sendEvent("video_error",
                    "url" to (mp?.dataSource ?:""),
                    "cid" to (hostActivity?.getCourseId() ?:""))
            if (mp != null) {
                try {
                    val dataSource = mp.dataSource
                    // Only a local file is deleted, never an http source, and any exception from
                    // the deletion is swallowed.
                    if (dataSource != null && !dataSource.startsWith("http")) {
                        File(mp.dataSource).delete()
                    }
                } catch (t: Throwable) {
                }
            }
            mediaPlayer?.release()
            mediaPlayer = null
            return false
        }
        override fun onSeekComplete(mp: IMediaPlayer?) {
            Logger.i("NewTeacherFragment,onSeekComplete")

        }
    }
    /**
     * Pairs the runner with its action so a player callback can finish the action on the runner
     * that issued it.
     */
    data class PendingAction(
            val actionEngine: TimelineNodeRunner,
            val action: Action
    ) {
        override fun toString(): String {
            return "AA(actionEngine=$actionEngine, action=$action)"
        }
    }
}
