/*
 * Runs the student's side of a room screen: it shows the local camera preview, feeds microphone
 * PCM into a ScreenRecorder and passes finished video segments to the host RoomActivity for
 * upload. The camera and recorder are created only when hidden is false, and initViews sets hidden
 * from the activity's replay mode. When they are absent, the recorder calls here do nothing and
 * readyToStart proceeds at once. Lifecycle callbacks move the shared state: onAttach and onDetach
 * bind the activity, onResume and onPause resume and release the camera, and onDestroy clears the
 * speech config and releases the recorder.
 */
package com.dratavia.abc.nroom

import android.content.Context
import com.dratavia.core.PlaybackCallback
import android.content.Intent
import android.hardware.Camera
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.Logger
import com.dratavia.core.BaseFragment
import com.dratavia.core.R
import com.dratavia.abc.audio.SpeechCallback
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.speech.SpeechManager
import com.dratavia.abc.speech.VoiceRecordManager
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.cameralibrary.CameraController
import com.dratavia.cameralibrary.CameraListener
import com.dratavia.main_course.ScreenRecorder
import io.reactivex.disposables.Disposable
import java.io.File
import kotlinx.android.synthetic.main.fragment_room_student.*
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class RoomStudentFragmentNew : BaseFragment<VideoProcessPresenter, RoomActivity>(), SpeechCallback, SpeechResultListener, CameraListener {

    private var roomActivity: RoomActivity? = null

    fun newPresenter(): VideoProcessPresenter? {
        return null
    }

    /**
     * When speech recognition finishes, stopRecognition sends the recorder a ping.
     */
    override fun asrFinish() {
        stopRecognition()
    }

    fun stopRecognition() {
        recorder?.sendPing()
    }

    /**
     * With no recorder, ok runs immediately; otherwise it is handed to the recorder as its finish
     * callback and runs when the recorder calls it.
     */
    override fun readyToStart(ok: () -> Unit) {
        if (recorder == null) {
            ok()
        } else {
            recorder?.setFinishCallback(ok)
        }
    }

    override fun wavPath(wavPath: String?) {
    }

    /**
     * Each PCM chunk from speech input is appended to the recorder's audio; chunks are dropped
     * while recorder is null.
     */
    override fun onPCM(data: ByteArray) {
        recorder?.writeAudio(data)
    }

    override fun onFrameBatch(bytes: Array<ByteArray?>, size: Int) {
    }

    private var player: IjkMediaPlayer? = null
    private var mediaError: Boolean = false

    /**
     * Shows or hides student_cover according to playback state; hasError makes onCompletion return
     * early after a failure.
     */
    private val playerListener = object : RoomTeacherFragment.PlayerListenerBase() {
        override fun onPrepared(mp: IMediaPlayer?) {
            // A media error only mutes the prepared stream; it is still prepared and may be
            // started below.
            if (isMediaError()) {
                mp?.setVolume(0F, 0F)
            }
            hasError = false
            Logger.i("RoomStudentFragment,onPrepared")
            if (!isPaused()) {
                val activity = hostActivity
                // In replay mode, or with no activity, the stream is not started; the activity, if
                // present, is only told that this part has finished loading.
                if (activity == null || activity.isReplayMode()) {
                    activity?.onLoadPartDone()
                } else {
                    mp?.start()
                    student_cover.gone()
                }
            }
        }

        private var hasError = false

        override fun onError(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
            Logger.i("RoomStudentFragment,onError:$what $extra")
            // hasError, set here, makes a later onCompletion return before logging.
            hasError = true
            student_cover.visible()

            hostActivity?.onLoadPartDone()
            return false
        }

        override fun onCompletion(mp: IMediaPlayer?) {
            if (hasError) {
                return
            }
            Logger.i("RoomStudentFragment,onCompletion")
        }

        override fun onSeekComplete(mp: IMediaPlayer?) {
            Logger.i("RoomStudentFragment,onSeekComplete")
        }

        override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Int): Boolean {
            return false
        }

        override fun onBufferingUpdate(mp: IMediaPlayer?, percent: Int) {
        }
    }

    override fun onFrame(data: ByteArray?, camera: Camera?) {
        // Only the most recent camera frame is kept, and only while the recorder is recording;
        // each new frame replaces the last.
        if (recorder?.isRecording() == true) {
            audioBuffer = data
        }
    }

    private var audioBuffer: ByteArray? = null

    override fun onResume() {
        super.onResume()
        cameraHelper?.resume()
    }

    fun isMediaError(): Boolean {
        return mediaError
    }

    private var paused = false

    fun isPaused(): Boolean {
        return paused
    }


    override fun onCameraOpened() {
        // The change is posted to the view so it runs on the UI thread, whichever thread reports
        // the camera event.
        student_cover?.post {
            student_cover.gone()
        }
    }

    override fun onCameraError() {
        student_cover?.post {
            // bringToFront raises the cover above its siblings so it masks the preview after a
            // camera failure.
            student_cover
                    .bringToFront()

            student_cover
                    .visible()
        }
    }


    override fun getLayoutId() = R.layout.fragment_room_student

    private var recorder: ScreenRecorder? = null

    override fun createPresenter() = newPresenter()
    override fun initData() {
        // Deletes every file in the course video directory; a null path or a null result from
        // listFiles() skips this.
        val listFiles = StorageUtils.getCourseVideoPath()?.let { File(it).listFiles() }
        listFiles?.forEach { it.delete() }


        SpeechManager.getInstance().setSpeechConfig(this)

        // The recorder is built only when not hidden; its VoiceRecordManager takes this fragment
        // as its speech callback, together with an empty lambda.
        if (!hidden) {
            recorder = ScreenRecorder(hostActivity?.roomService, VoiceRecordManager(this, {
            }))
        }

        // 1280x960 is 4:3, the same ratio that RoomStudentView keeps.
        recorder?.setSize(1280, 960)
    }

    override fun onPause() {
        // Setting paused stops onPrepared from starting playback while the fragment is in the
        // background.
        paused = true
        student_cover.visible()
        // On pause, recording is aborted and the camera is released, so onResume has to resume it.
        recorder?.abort()
        Logger.i("被动暂停录制⏺")
        super.onPause()

        player?.pause()
        cameraHelper?.release()
    }


    private var createTime = System.currentTimeMillis()
    override fun onDestroy() {
        // The speech config is cleared first, so SpeechManager no longer holds this fragment while
        // it is destroyed.
        SpeechManager.getInstance().setSpeechConfig(null)

        super.onDestroy()
        cameraHelper?.stop()
        context?.let {
            // A local broadcast with this fixed action notifies receivers in the same process that
            // the fragment has been destroyed.
            val intent = Intent("com.dratavia.abc.huawei.activity.pad")
            LocalBroadcastManager.getInstance(it)
                    .sendBroadcast(intent)
        }

        disposable?.dispose()
        recorder?.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The player is stopped, detached from its display and released, then set to null so later
        // player calls do nothing.
        player?.stop()
        player?.setDisplay(null)
        player?.release()
        player = null
    }

    private var disposable: Disposable? = null


    override fun initViews() {
        // Replay mode hides the camera and recorder; a null roomActivity counts as not hidden.
        hidden = roomActivity?.isReplayMode() ?: false

        setupCamera()
    }

    private var hidden = false

    private var cameraHelper: CameraController? = null
    private var cameraView: View? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws ClassCastException if the host activity is not a RoomActivity.
        roomActivity = activity as RoomActivity
    }

    private fun setupCamera() {

        if (hidden) {
            return
        }
        // createPreview registers this fragment, a CameraListener, for the preview callbacks, and
        // the returned view is added to student_parent.
        cameraHelper = CameraController(requireActivity(), false, true, false)
        cameraView = cameraHelper?.createPreview(this)
        student_parent
                .addView(cameraView)
    }

    override fun onDetach() {
        super.onDetach()
        roomActivity = null
    }

    override fun onVideoSegment(path: String?, step: Int, startTime: Long) {
        // Segments with a null path are dropped; the others go to RoomActivity for upload, along
        // with their step and start time.
        path?.let {
            roomActivity?.uploadVideoFile(path, step, startTime)
        }
    }

    private var lastText = ""

    private var lastTime = System.currentTimeMillis()


}
