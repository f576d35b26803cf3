/*
 * Runs the student side of a lesson room: it plays a video through an IjkMediaPlayer onto a
 * SurfaceView, shows a camera preview, and records the student in numbered segment files plus one
 * PCM audio file per lesson. startRecording opens segment 0 of a lesson. Each resume through
 * switchPlayback(false) opens the next segment, and stopRecording returns the audio path that goes
 * to the presenter's queueVideoSegment together with the lesson index and start time.
 * onVideoSegment passes finished segments to RoomActivity for upload. The shared flags paused,
 * roomClosed and recordingEnabled gate playback, camera and recording throughout, and handleAction
 * carries retryLimit from ASRInteraction_ to the next ASRandJudge_ action.
 */
package com.dratavia.abc.nroom

import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceView
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.Logger
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseFragment
import com.dratavia.core.R
import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.abc.audio.SpeechCallback
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.speech.SpeechManager
import com.dratavia.abc.speech.VoiceRecordManager
import com.dratavia.abc.speech.WavRecorder
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.cameralibrary.CameraController
import com.dratavia.cameralibrary.CameraListener
import com.dratavia.libdownload.DownloadManager
import com.dratavia.module.basic.BasicState
import java.io.File
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class RoomStudentFragment : BaseFragment<VideoProcessPresenter, RoomActivity>(), SpeechCallback, SpeechResultListener, CameraListener {


    /**
     * Calls ok at once, so the speech layer never waits on this fragment.
     */
    override fun readyToStart(ok: () -> Unit) {
        ok()
    }

    override fun asrFinish() {
        onSpeechDone()
    }

    private var roomActivity: RoomActivity? = null
    private var cameraRecorder: CameraController? = null
    /**
     * Every audio chunk the voice recorder captures is written into asrEngine, so the WavRecorder
     * passed to playAction as speechEvaluator receives the live microphone data.
     */
    private val asrEngine = WavRecorder()
    private val voiceRecorder = VoiceRecordManager(this) {
        asrEngine.writeAudio(it)
    }
    /**
     * Reset each time a lesson starts recording and sent with that lesson's queued segment.
     */
    private var lessonStartTime: Long = System.currentTimeMillis()
    private var roomClosed = false
    /**
     * Stays 0 until an ASRInteraction_ action sets it, then overwrites retryTimes on later
     * ASRandJudge_ actions.
     */
    private var retryLimit = 0
    private var mediaPlayer: IjkMediaPlayer? = null
    private var lessonIndex = 0
    private var segmentIndex = 0
    /**
     * Only reset in startRecording when the lesson changes, so getElapsedSeconds counts from
     * fragment creation until then.
     */
    private var segmentStartTime: Long = System.currentTimeMillis()
    private var courseId = ""
    /**
     * Read once when the fragment is constructed; setRecordingEnabled changes paused, not this
     * value.
     */
    private val recordingEnabled = AppSettings.screenRecordEnabled

    override fun createPresenter(): VideoProcessPresenter? {
        return VideoProcessPresenter(this, FFmpeg.getInstance(context))
    }

    var paused: Boolean = false
    var muted: Boolean = false

    /**
     * Deletes every file in the course video directory before any recording starts; a null
     * directory skips this step. It also registers this fragment as the speech config, which
     * onDestroy clears with null.
     */
    override fun initData() {
        val videoDir = StorageUtils.getCourseVideoPath()
        if (videoDir != null) {
            File(videoDir).listFiles()?.forEach { it.delete() }
        }
        SpeechManager.getInstance().setSpeechConfig(this)
    }

    private val playerListener = object : RoomTeacherFragment.PlayerListenerBase() {
        // Set by onError and cleared by onPrepared, so a failed item's completion is ignored.
        private var hasError = false

        override fun onSeekComplete(mp: IMediaPlayer?) {
            Logger.i("RoomStudentFragment,onSeekComplete")
        }

        override fun onBufferingUpdate(mp: IMediaPlayer?, percent: Int) {
        }

        override fun onCompletion(mp: IMediaPlayer?) {
            if (hasError)
                return
            Logger.i("RoomStudentFragment,onCompletion")
        }

        // Muting is applied before start. While paused, a prepared player is left idle until
        // switchPlayback(false). The replay check is true both when there is no host and when the
        // host is in replay mode.
        override fun onPrepared(mp: IMediaPlayer?) {
            if(muted){
                mp?.setVolume(0f,0f)
            }
            hasError = false
            Logger.i("RoomStudentFragment,onPrepared")
            if (!paused) {
                // 没有宿主或回放模式时不播放，只通知加载完成
                if (hostActivity?.isReplayMode() != false) {
                    hostActivity?.onLoadPartDone()
                } else {
                    mp?.start()
                    hostActivity?.let {
                        if (!it.hasLessonData()) {
                            requireView().findViewById<ImageView>(R.id.student_cover).gone()
                        }
                    }
                    hostActivity?.showStudentCover()
                }
            }
        }

        // Returning false leaves the error unhandled, so the player goes on to call onCompletion,
        // which hasError then silences. The cover is shown and the host is told loading finished
        // anyway.
        override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
            Logger.i("RoomStudentFragment,onError:" + what + " " + extra)
            hasError = true
            requireView().findViewById<ImageView>(R.id.student_cover).visible()
            hostActivity?.onLoadPartDone()
            return false
        }

        override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
            return false
        }
    }

    /**
     * Fully stops and releases any old player and builds a fresh one with reconnect and accurate
     * seek, wiring every callback to playerListener.
     */
    private fun resetPlayer() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        mediaPlayer = IjkMediaPlayer()
        mediaPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1)
        mediaPlayer?.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1)
        mediaPlayer?.setLogEnabled(false)

        mediaPlayer?.setOnPreparedListener(playerListener)
        mediaPlayer?.setOnCompletionListener(playerListener)
        mediaPlayer?.setOnInfoListener(playerListener)
        mediaPlayer?.setOnSeekCompleteListener(playerListener)
        mediaPlayer?.setOnBufferingUpdateListener(playerListener)
        mediaPlayer?.setOnErrorListener(playerListener)
    }

    /**
     * Preparation is asynchronous; actual playback only begins in onPrepared.
     */
    fun playVideo(url: String) {
        resetPlayer()
        mediaPlayer?.setDataSource(url)
        mediaPlayer?.setDisplay(requireView().findViewById<SurfaceView>(R.id.student_surface).holder)
        mediaPlayer?.prepareAsync()
    }

    override fun wavPath(wavPath: String?) {

    }


    /**
     * roomClosed must be set before initCamera, which skips camera setup in replay mode;
     * roomActivity was set in onAttach.
     */
    override fun initViews() {
        roomClosed = roomActivity?.isReplayMode() == true
        initCamera()
    }

    /**
     * 500ms后恢复自动播放
     */
    fun delayedResume() {
        requireView().findViewById<ImageView>(R.id.student_cover).postDelayed({
            if (!paused) {
                switchPlayback(false)
            }
        }, 500)
    }

    /**
     * Pausing pauses the player and only the voice recorder, while camera stop is left to
     * stopRecording. Resuming hides the cover when a camera exists or when a player exists with no
     * lesson data, re-attaches the surface and opens a new segment.
     */
    fun switchPlayback(pause: Boolean) {
        paused = pause
        if (paused) {
            mediaPlayer?.pause()
            pauseRecording()
        } else {
            if (cameraRecorder != null || (mediaPlayer != null && (hostActivity?.hasLessonData() == false))) {
                view?.findViewById<ImageView>(R.id.student_cover)?.gone()
                hostActivity?.showStudentCover()
            }
            mediaPlayer?.setDisplay(requireView().findViewById<SurfaceView>(R.id.student_surface).holder)
            mediaPlayer?.start()
            resumeRecording()
        }
    }

    override fun onFrame(data: ByteArray?, camera: Camera?) {

    }

    /**
     * ASRInteraction_ pauses downloads and stores its retry count. ASRandJudge_ receives that
     * count. The replay variant submits the action and finishes it after playback. Any other type
     * is ignored.
     */
    fun handleAction(actionEngine: TimelineNodeRunner, action: Action) {
        when (action.actionType) {
            "ASRandJudge_" -> {
                Logger.i("去打开麦克风，设置语音识别机会：${retryLimit} 本来有：${action.detail.retryTimes}")
                action.detail.retryTimes = retryLimit
                (activity as? RoomActivity)?.playAction(actionEngine, action, speechEvaluator = asrEngine)
            }
            "ASRAndJudgeReplayAction_" -> {
                roomActivity?.playAction(actionEngine, action, true, asrEngine) {
                    roomActivity?.submitAction(action) {
                        actionEngine.finishAction(action)
                    }
                }
            }
            "ASRInteraction_" -> {
                DownloadManager.getInstance().pause()
                Logger.i("有几次语音识别机会：${action.detail.retryTimes}")
                retryLimit = action.detail.retryTimes
                (activity as? RoomActivity)?.dispatchAction(actionEngine, action)
            }
        }
    }

    /**
     * When skipped, cameraRecorder stays null and every later camera call becomes a no-op through
     * the safe calls.
     */
    private fun initCamera() {
        if (roomClosed || !BasicState.openCamera) return
        cameraRecorder = CameraController(requireActivity())
        requireView().findViewById<ConstraintLayout>(R.id.student_parent).addView(cameraRecorder?.createPreview(this))
    }

    /**
     * courseId is stored even on an early return. Moving from lesson 2 to 3 first stops and queues
     * lesson 2. Deleting by prefix "7_A_3_" removes old segments of lesson 3 but not lesson 30,
     * thanks to the trailing underscore. Recording only starts when voicePermissionOpen is false.
     */
    fun startRecording(bookName: String, lessonIndex: Int, voicePermissionOpen: Boolean) {
        courseId = bookName
        if (lessonIndex <= 0 || roomClosed || !recordingEnabled) return
        if (this.lessonIndex > 0 && this.lessonIndex != lessonIndex) {
            segmentStartTime = System.currentTimeMillis()
            val wavPath = stopRecording()
            presenter?.queueVideoSegment(bookName, this.lessonIndex, lessonStartTime, wavPath)
        }
        lessonStartTime = System.currentTimeMillis()
        segmentIndex = 0
        this.lessonIndex = lessonIndex
        // Segment files are named <drataviaId>_<book>_<lesson>_<segment>.mp4.abc. For id 7, book "A"
        // and lesson 3, the first file is 7_A_3_0.mp4.abc.
        val file = File(StorageUtils.getCourseVideoPath() + "${AppSession.getDrataviaId()}_${bookName}_${lessonIndex}_${segmentIndex}.mp4.abc")
        StorageUtils.getCourseVideoPath()?.let {
            File(it).listFiles()?.forEach {
                if (it.name.startsWith("${AppSession.getDrataviaId()}_${bookName}_${lessonIndex}_")) {
                    it.delete()
                }
            }
        }
        // Relative name, e.g. 7_A_3.pcm, handed to the voice recorder.
        val wavPath = "${AppSession.getDrataviaId()}_${bookName}_${lessonIndex}.pcm"
        if (!voicePermissionOpen) {
            startCameraRecord(false, file.absolutePath)
            voiceRecorder.openFile(wavPath)
        }
    }

    /**
     * Queues the current lesson's final recording with the start time recorded in startRecording.
     */
    fun finishRecording(bookName: String) {
        if (roomClosed || !recordingEnabled) return
        Logger.i("学习内容结束，停止录制⏺：${bookName}_${segmentIndex}")
        val wavPath = stopRecording()
        presenter?.queueVideoSegment(bookName, lessonIndex, lessonStartTime, wavPath)
    }


    fun pauseRecording() {
        voiceRecorder.pause()
    }

    /**
     * Each resume bumps segmentIndex: after 7_A_3_0.mp4.abc, the first resume writes
     * 7_A_3_1.mp4.abc, deleting any existing file of that name first.
     */
    fun resumeRecording() {
        if (courseId.isEmpty() || lessonIndex <= 0 || roomClosed) return
        ++segmentIndex
        val path = StorageUtils.getCourseVideoPath() + "${AppSession.getDrataviaId()}_${courseId}_${lessonIndex}_${segmentIndex}.mp4.abc"
        val out = File(path)
        Logger.i("恢复录制⏺：${out.absolutePath}")
        if (out.exists()) {
            out.delete()
        }
        startCameraRecord(false, out.absolutePath)
        voiceRecorder.resume()
    }

    /**
     * 停止录制
     */
    fun stopRecording(nothing: String = ""): String {
        if (roomClosed || !recordingEnabled) return ""
        printIfEnabled(AppSession.isDebug(), "RoomStudentFragment 停止录制")
        cameraRecorder?.stop()
        return voiceRecorder.stopSaving()
    }

    /**
     * 开始将摄像头画面录制到指定文件
     */
    private fun startCameraRecord(create: Boolean, path: String) {
        if (paused || roomClosed || !recordingEnabled) return
        cameraRecorder?.savePicture(path)
    }

    /**
     * Marks the fragment paused, ends the current recording and releases the camera; onResume
     * calls resume on the same controller.
     */
    override fun onPause() {
        paused = true
        requireView().findViewById<ImageView>(R.id.student_cover).visible()
        stopRecording()
        Logger.i("被动暂停录制⏺")
        super.onPause()
        mediaPlayer?.pause()
        cameraRecorder?.release()
    }

    override fun onResume() {
        super.onResume()
        cameraRecorder?.resume()
    }

    /**
     * Clears the speech config registered in initData before the fragment goes away, then sends a
     * local broadcast.
     */
    override fun onDestroy() {
        SpeechManager.getInstance().setSpeechConfig(null)
        super.onDestroy()
        cameraRecorder?.release()
        context?.let {
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent("com.dratavia.abc.huawei.activity.pad"))
        }
    }

    /**
     * The surface is going away, so the player is detached and released; nulling it makes later
     * player calls no-ops.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mediaPlayer?.stop()
        mediaPlayer?.setDisplay(null)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * The plain cast throws if the host is not a RoomActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        roomActivity = activity as RoomActivity
    }

    override fun onDetach() {
        super.onDetach()
        roomActivity = null
    }

    /**
     * Unlike resetPlayer, this keeps the player instance for reuse after stop and reset.
     */
    fun clearPage() {
        mediaPlayer?.stop()
        mediaPlayer?.reset()
        requireView().findViewById<ImageView>(R.id.student_cover).visible()
    }

    /**
     * Integer division truncates: 2,500 ms gives 2.
     */
    fun getElapsedSeconds(): Long {
        return (System.currentTimeMillis() - segmentStartTime) / 1000
    }

    fun onSpeechDone() {

    }

    /**
     * A null path is dropped without an upload.
     */
    override fun onVideoSegment(path: String?, step: Int, startTime: Long) {
        path?.let {
            roomActivity?.uploadVideoFile(path, step, startTime)
        }
    }

    fun onCourseLoaded() {
        paused = false
    }

    /**
     * Enabling clears paused and disabling sets it, which blocks startCameraRecord and
     * delayedResume.
     */
    fun setRecordingEnabled(enabled: Boolean) {
        paused = !enabled
    }

    /**
     * Posted to the cover's view queue; if the view is already gone, nothing is posted.
     */
    override fun onCameraOpened() {
        view?.findViewById<ImageView>(R.id.student_cover)?.post {
            requireView().findViewById<ImageView>(R.id.student_cover).gone()
            hostActivity?.showStudentCover()
        }
    }

    /**
     * Brings the cover above the camera preview added in initCamera before showing it.
     */
    override fun onCameraError() {
        view?.findViewById<ImageView>(R.id.student_cover)?.post {
            requireView().findViewById<ImageView>(R.id.student_cover).bringToFront()
            requireView().findViewById<ImageView>(R.id.student_cover).visible()
        }
    }

    override fun onPCM(data: ByteArray) {

    }

    override fun onFrameBatch(data: Array<ByteArray?>, frames: Int) {

    }
}
