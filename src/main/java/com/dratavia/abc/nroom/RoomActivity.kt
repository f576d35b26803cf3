/*
 * Hosts a lesson room in landscape, with course, teacher and student fragments that a
 * CoursePresenter drives through the NRoomView callbacks below. onPreInit reads the "course" extra
 * and trims the course id. onResume asks for permissions, then shows a CourseLoadingFragment whose
 * callback either hands a lesson to the presenter or restarts from the cached index. Timeline
 * actions arrive in onActionReady and are routed by objectID. Speech answers either run in a
 * MicroView3 overlay added to the decor view or go to the course fragment, and the guide view is
 * expanded or collapsed around them. Web games, the minimize animation, report uploads and a
 * 5-second situation cache share this activity's fields, and dialogs and timers are released in
 * onPause and onDestroy.
 */
package com.dratavia.abc.nroom

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.core.SuperDialog
import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.abc.api.ApiClient
import com.dratavia.abc.audio.AudioPlayer
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.AnswerHit
import com.dratavia.abc.bean.LessonSource
import com.dratavia.abc.bean.MedalInfo
import com.dratavia.abc.bean.DrataviaASRParams
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.SpeechService
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.PageInfo
import com.dratavia.abc.bean.pojo.DrataViaLesson
import com.dratavia.abc.bean.pojo.Scene
import com.dratavia.abc.dialog.DialogStepDownloading
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.alphaAnim
import com.dratavia.abc.extensions.courseImagePath
import com.dratavia.abc.extensions.dismissVoiceTip
import com.dratavia.abc.extensions.evaluateJs
import com.dratavia.abc.extensions.isGone
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.printIfEnabled
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.finishListener
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.setStreamVolume
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.showConfirmDialog
import com.dratavia.abc.extensions.showMessageDialog
import com.dratavia.abc.extensions.showNoVoiceTip
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.extensions.writeInfoToLog
import com.dratavia.abc.nroom.aview.AmazingView
import com.dratavia.abc.nroom.aview.MedalView
import com.dratavia.abc.nroom.aview.MicroView3
import com.dratavia.abc.nroom.aview.StarView
import com.dratavia.abc.nroom.other.ReplayDialog
import com.dratavia.abc.nroom.other.RetryDialog
import com.dratavia.abc.nroom.service.RoomService
import com.dratavia.abc.nroom.service.RoomServiceConnection
import com.dratavia.abc.singleactivity.LandscapeActivity
import com.dratavia.abc.speech.SpeechEvaluator
import com.dratavia.abc.utils.CatonMonitor
import com.dratavia.abc.utils.NetworkUtils
import com.dratavia.abc.utils.DateUtils
import com.dratavia.abc.utils.MediaUploader
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.abc.view.DrataviaWebView
import com.dratavia.abc.web.RoomGameWebInterface
import com.dratavia.annotation.BindPath
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.activity.PermissionX
import com.dratavia.module.basic.application.BaseApplication
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * createPresenter always returns a CoursePresenter, so every "(presenter as CoursePresenter?)?."
 * call only skips its work when the presenter is null; it never fails the cast.
 */
@BindPath(name = "app/course")
class RoomActivity : BaseActivity<PlaybackCallback>(), NRoomView {

    /**
     * Set in onPreInit from the lesson's cid, with "0_0_0" when none is parsed. Outside replay it
     * keeps only the first three underscore-separated parts. It is the key for every upload,
     * feedback call, broadcast and service bind.
     */
    private var courseId: String = ""
    /**
     * Read once when the activity is constructed. It is used only to choose replayModel in
     * uploadCourseReport: 0 when teacherMode is on, 1 when it is off.
     */
    private val isAsrEnabled = AppSettings.teacherMode
    private var lessonSource: LessonSource? = null
    /**
     * Grows only by 5 per situationTimer tick, and only while the play button is selected and no
     * resume dialog is showing. Three such ticks give 15.
     */
    private var studySeconds = 0
    /**
     * Set from setResourceBaseUrl after permissions are granted in onResume. showLesson prefixes
     * it to "resource/" when the lesson background has an empty url.
     */
    private var resourceBaseUrl = ""
    /**
     * Timer for the controls' auto-hide. It is not in disposables, so toggleControls disposes it
     * on every call and onDestroy disposes it last.
     */
    private var hideTimer: Disposable? = null
    private val courseFragment = RoomCourseFragment()
    private val teacherFragment = RoomTeacherFragment()
    private val roomServiceConnection = RoomServiceConnection()
    /**
     * Repeating 5-second report timer, created in onResume outside replay. onPause and
     * stopSituationTimer dispose and null it, so the next onResume creates a fresh one.
     */
    private var situationTimer: Disposable? = null
    private var courseDialog: ReplayDialog? = null
    private var isReplay: Boolean = false
    /**
     * Each scale is a frame height divided by the lesson's course_size height. showLesson sets
     * both, and setCourseMinimized uses teacherScale for the board while the course sits in the
     * small frame.
     */
    private var teacherScale = 1f
    private var courseScale = 1f
    private var isPaused = false
    private var studentFragment = RoomStudentFragment()
    private var loadingFragment: CourseLoadingFragment? = null

    /**
     * Filled with getGlobalVisibleRect in initViews. animateCourseLayout uses their sizes for the
     * scale pivot and the translation distances, so they hold the frames' geometry as measured at
     * that moment.
     */
    private val courseRect = Rect()
    private val teacherRect = Rect()
    private val animDuration = 300L

    /**
     * Tracks which layout is current, so setCourseMinimized only animates or swaps layout params
     * on a real change.
     */
    private var isCourseMinimized = false
    /**
     * Result of detectLowEndDevice. When true, setCourseMinimized swaps layout params directly
     * instead of running animateCourseLayout.
     */
    private var isLowEndDevice = false

    /**
     * The teacher and course frames' original layout params, saved in initViews. The low-end
     * minimize gives the teacher frame the course params, and the restore puts both originals
     * back.
     */
    private var teacherLayoutParams: ViewGroup.LayoutParams? = null
    private var courseLayoutParams: ViewGroup.LayoutParams? = null

    private var resumeDialog: Dialog? = null

    /**
     * Once true, pauseCourse no longer pauses the engine or shows the teacher cover, and the
     * restart path in onResume's loading callback is skipped.
     */
    private var isLessonFinished = false

    // 老师和学生两部分都完成后计数归零
    private var finishCounter = 0

    /**
     * Created anew by each showWebGame call. closeGame and onDestroy release it and null it, and
     * runGameScript does nothing while it is null.
     */
    private var webView: DrataviaWebView? = null

    private var pauseTimer: Disposable? = null
    /**
     * Non-null only while showBackButton's 10-second readiness check is pending. onGameReady
     * treats a non-null value as the signal to cancel that check and reveal the game at once.
     */
    private var backTimer: Disposable? = null

    override fun createPresenter(): PlaybackCallback {
        return newPresenter()
    }

    /**
     * Does nothing when added is 0 or less. The coin animation flies toward the score image's
     * on-screen rect, and its callback value is added to last for the displayed score: last 10 and
     * a value of 3 shows 13. The same 100 ms scale from 1 to 1.2 is then restarted on both the
     * text and the image.
     */
    override fun showStars(last: Int, added: Int) {
        if (added > 0) {
            runOnUiThread {
                //添加抖动动画
                val set = ScaleAnimation(1f, 1.2f, 1f, 1.2f).apply {
                    duration=100
                    fillBefore = true
                }
                val rect = Rect()
                findViewById<ImageView>(R.id.roomScoreImage).getGlobalVisibleRect(rect)
                findViewById<AmazingView>(R.id.amazingView).startCornAnimation(added, rect){
                    findViewById<TextView>(R.id.roomScore).text = (last+it).toString()
                    findViewById<TextView>(R.id.roomScore).clearAnimation()
                    findViewById<ImageView>(R.id.roomScoreImage).clearAnimation()
                    findViewById<TextView>(R.id.roomScore).startAnimation(set)
                    findViewById<ImageView>(R.id.roomScoreImage).startAnimation(set)
                }
            }
        }
    }

    /**
     * Sets the score text directly, with no coin or shake animation.
     */
    override fun showRoomScore(stars: Int) {
        runOnUiThread {
            findViewById<TextView>(R.id.roomScore).text = stars.toString()
        }
    }

    /**
     * Not wrapped in runOnUiThread, so the caller must already be on the main thread. The
     * MedalView computes the target rect for these medals, and setMedals runs only after the fall
     * animation ends.
     */
    override fun showMedals(medalInfos: List<MedalInfo>) {
        val rect = findViewById<MedalView>(R.id.room_stars).getMedalRect(medalInfos)
        findViewById<AmazingView>(R.id.amazingView).startFallAnimation(rect) {
            findViewById<MedalView>(R.id.room_stars).setMedals(medalInfos)
        }
    }

    /**
     * Replaces the medals with no animation, and also without switching threads.
     */
    override fun showNewMedals(medals: List<MedalInfo>) {
        findViewById<MedalView>(R.id.room_stars).setMedals(medals)
    }

    /**
     * Hides the web game's back button (room_web_back).
     */
    override fun hideWebBackButton() {
        val ivReturnToPad = findViewById<ImageView>(R.id.room_web_back)
        ivReturnToPad.gone()
    }

    /**
     * Always tells the presenter that the current game is ready. Only when a retry check from
     * showBackButton is pending does it cancel that check, show the web container and fade out the
     * game cover. Otherwise the pending showGame timer or the next backTimer decides what to show.
     */
    override fun onGameReady() {
        (presenter as CoursePresenter?)?.markCurrentReady()
        backTimer?.let {
            it.dispose()
            backTimer = null
            findViewById<FrameLayout>(R.id.room_webview).visible()
            findViewById<ConstraintLayout>(R.id.room_game).alphaAnim {
                findViewById<ConstraintLayout>(R.id.room_game).gone()
            }
        }
    }

    /**
     * Exposes detectLowEndDevice's result to the presenter through the view interface.
     */
    override fun isLowEnd() = isLowEndDevice

    /**
     * The call string is passed to evaluateJs as is, so it must be a complete script expression
     * such as "appAndroidBackButton()".
     */
    override fun runGameScript(functionCall: String) {
        if (webView != null) {
            evaluateJs(webView!!, functionCall)
        }
    }

    /**
     * The web view is released and nulled, so a later showWebGame has to build a new one.
     */
    override fun closeGame() {
        // Disposing the pending readiness check keeps a RetryDialog from opening after the game is
        // gone. The presenter's replayPrevious runs only after the web view is released.
        backTimer?.let {
            it.dispose()
        }
        backTimer = null
        findViewById<ConstraintLayout>(R.id.room_game).gone()

        findViewById<FrameLayout>(R.id.room_webview).gone()
        webView?.release()
        webView = null
        (presenter as CoursePresenter?)?.replayPrevious()

    }

    /**
     * Posted to the web container so it runs on the main thread after any pending layout. Each
     * call builds a new DrataviaWebView, exposes RoomGameWebInterface to page scripts under the
     * name "android", and hides the back button until a retry shows it.
     */
    override fun showWebGame(url: String) {
        findViewById<FrameLayout>(R.id.room_webview)?.post {
            webView = DrataviaWebView(true)
            webView?.addJavascriptInterface(RoomGameWebInterface(this@RoomActivity), "android")
            webView?.attachTo(findViewById(R.id.room_webview), url)
            findViewById<ImageView>(R.id.room_web_back).gone()
        }
    }

    /**
     * Slides the game cover in, then waits 3 seconds. The ready value is captured when showGame is
     * called and is not read again after the wait. False opens a RetryDialog, where choice 1
     * reloads and starts the 10-second back-button check and any other choice closes the game.
     * True reveals the web view and fades the cover out.
     */
    override fun showGame(ready: Boolean) {
        findViewById<ConstraintLayout>(R.id.room_game).post {
            findViewById<ConstraintLayout>(R.id.room_game).visible()
            findViewById<ConstraintLayout>(R.id.room_game).startAnimation(
                AnimationUtils.loadAnimation(
                    this@RoomActivity,
                    R.anim.slide_bottom_in_self
                )
            )
            Observable.timer(3000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { _ ->
                    if (!ready) {
                        RetryDialog(this@RoomActivity).show {
                            if (it == 1) {
                                webView?.reload()
                                showBackButton()
                            } else {
                                closeGame()
                            }
                        }
                    } else {
                        findViewById<FrameLayout>(R.id.room_webview).visible()
                        findViewById<ConstraintLayout>(R.id.room_game).alphaAnim {
                            findViewById<ConstraintLayout>(R.id.room_game).gone()
                        }
                    }
                }.addTo(disposables)
        }
    }

    /**
     * The back button closes the game. After 10 seconds the presenter's isCurrentReady decides
     * between the same RetryDialog choices and revealing the game. A retry calls this method
     * again, which opens a fresh 10-second window, so the user can retry any number of times.
     */
    private fun showBackButton() {
        findViewById<ImageView>(R.id.room_web_back).visible()
        findViewById<ImageView>(R.id.room_web_back).setOnClickListener {
            closeGame()
        }
        backTimer = Observable
            .timer(10L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { _ ->
                if ((presenter as CoursePresenter?)?.isCurrentReady() != true) {
                    RetryDialog(this@RoomActivity).show {
                        if (it == 1) {
                            webView?.reload()
                            showBackButton()
                        } else {
                            closeGame()
                        }
                    }
                } else {
                    findViewById<FrameLayout>(R.id.room_webview).visible()
                    findViewById<ConstraintLayout>(R.id.room_game).alphaAnim {
                        findViewById<ConstraintLayout>(R.id.room_game).gone()
                    }
                }
                // Cleared after firing so a later onGameReady does not act on a finished timer.
                backTimer = null
            }
            .also {
                it.addTo(disposables)
            }
    }

    /**
     * Removes at most the first view tagged "MicroView3" in the window's root, the same tag that
     * playAction, showHits and showMicroFeedback look up.
     */
    fun removeMicroView() {
        val rootView = window.decorView.rootView
        val infoView = rootView.findViewWithTag<MicroView3>("MicroView3")
        if (infoView != null) {
            (infoView.parent as ViewGroup).removeView(infoView)
        }
    }

    /**
     * The elapsed seconds come from the student fragment, not from studySeconds.
     */
    override fun getElapsedTime(): Long {
        return studentFragment.getElapsedSeconds()
    }

    override fun showStarCount(progress: Int) {
        runOnUiThread {
            findViewById<MedalView>(R.id.room_stars).currentStars = progress
        }
    }

    /**
     * Builds the path deviceType/courseId/userId/startSeconds/video/(scene-1). The presenter's
     * start time is divided by 1000, and 0 is used when there is no presenter. With a start time
     * of 5500 ms and scene 3 the path ends "/5/video/2".
     */
    fun uploadVideoFile(path: String, scene: Int, startTime: Long) {
        val tmpUrl =
            "${AppSession.getDeviceType()}/$courseId/${AppSession.getDrataviaId()}/" + ((presenter as CoursePresenter?)?.getStartTime()
                ?: 0) / 1000 + "/video/${scene - 1}"
        MediaUploader.uploadM3u8Playlist(tmpUrl, path, startTime)
    }

    /**
     * Writes the report to <jsonPath><scene>.json, deleting any earlier copy first, and uploads
     * that file as "json". A null file makes the "!!" throw before anything is written.
     */
    override fun uploadSceneReport(file: String?, scene: Int, startTime: Long) {
        val userFile = File(StorageUtils.getJsonPath() + "$scene.json")
        if (userFile.exists()) {
            userFile.delete()
        }
        userFile.writeText(file!!)
        MediaUploader.uploadReplayFile(
            this,
            courseId,
            startTime,
            "$scene.json",
            userFile.absolutePath,
            "json"
        )
    }

    /**
     * The report carries an empty sceneList, only the lesson's summary fields and fields from this
     * activity. Missing lesson fields stay null, and sceneCount falls back to 0.
     */
    override fun uploadCourseReport(lesson: DrataViaLesson?, startTime: Long) {
        val report = DrataViaLesson()
        report.sceneList = ArrayList()
        report.courseTitle = lessonSource?.title
        report.courseInfo = lesson?.courseInfo
        report.sceneCount = lesson?.sceneCount ?: 0
        report.background = lesson?.background
        report.course_size = lesson?.course_size
        report.main_size = lesson?.main_size
        report.otherInfo = lesson?.otherInfo
        // replayModel is 0 when teacherMode was on at construction and 1 otherwise. showLesson
        // later reads a lesson's replayModel to decide whether the template's mute settings apply.
        report.replayModel = if (isAsrEnabled) 0 else 1
        report.reportBy = if (AppSession.isPad()) "android_pad" else "android_phone"
        report.courseBeginTime = DateUtils.formatDateTime(startTime)
        report.isNoCamera = !BasicState.openCamera

        val userFile = File(StorageUtils.getJsonPath() + "course.json")
        if (userFile.exists()) {
            userFile.delete()
        }

        userFile.writeText(AppSession.getGson().toJson(report))

        MediaUploader.uploadReplayFile(
            this,
            courseId,
            startTime,
            "course.json",
            userFile.absolutePath,
            "json"
        )
    }

    /**
     * On the main thread the replay dialog is restarted and the activity finishes, with no result
     * set.
     */
    override fun onReplayFinished() {
        com.orhanobut.logger.Logger.d("学习内容回放完成")
        runOnUiThread {
            courseDialog?.restart()
            finish()
        }
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered in this process get the intent.
     */
    override fun broadcastLocally(it: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(it)
    }

    /**
     * The arguments are reordered for the student fragment, which takes cid first and scene
     * second.
     */
    override fun startSceneRecording(scene: Int, cid: String, force: Boolean) {
        studentFragment.startRecording(cid, scene, force)
    }

    /**
     * Recording stops before progress is reported. The finished flag stops later pauses and
     * resumes from restarting the engine.
     */
    override fun onLessonFinished(cid: String) {
        studentFragment.finishRecording(cid)
        if (!isLessonFinished) {
            isLessonFinished = true
        }
        observeLessonFinish()
    }

    /**
     * On success a local "change.user" broadcast is sent and the finish dialog opens. On failure
     * the message dialog's button calls this method again, so it retries as many times as the user
     * asks. With a null presenter nothing runs and no dialog appears.
     */
    private fun observeLessonFinish() {
        (presenter as CoursePresenter?)?.reportLessonProgress()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                {
                    broadcastLocally(Intent("com.dratavia.abc.huawei.change.user"))
                    com.orhanobut.logger.Logger.d("学习内容学习完成，发送lessonfinish 返回：" + it)
                    showFinishDialog()
                },
                {
                    showMessageDialog(
                        "网络请求失败，请重试",
                        title = "提示"
                    ) { _, _ ->
                        observeLessonFinish()
                    }
                }
            )?.addTo(disposables)
    }

    /**
     * A rating below 3 relabels the confirm button for feedback and shows a cleared text box. A
     * rating of 3 or more hides the box. Cancel finishes without sending anything. Confirm
     * truncates the rating with toInt, so 2.5 becomes 2, sets the replay count, sends the
     * feedback, and finishes at once without waiting for the request.
     */
    private fun showFinishDialog() {
        SuperDialog.Builder(this)
            .setStyleRes(R.layout.dialog_finish_course)
            .setInitView { dialog, builder ->
                (dialog.requireView().findViewById<RatingBar>(R.id.finish_course_rating))
                    .onRatingBarChangeListener =
                    RatingBar.OnRatingBarChangeListener { _, rating, _ ->
                        if (rating < 3) {
                            (dialog.requireView()
                                .findViewById<TextView>(R.id.finish_course_confirm)).text =
                                "提交反馈"
                            (dialog.requireView()
                                .findViewById<EditText>(R.id.finish_course_edit))
                                .setText("")
                            (dialog.requireView()
                                .findViewById<EditText>(R.id.finish_course_edit))
                                .visible()
                        } else {
                            (dialog.requireView()
                                .findViewById<TextView>(R.id.finish_course_confirm)).text =
                                "确定"
                            (dialog.requireView()
                                .findViewById<EditText>(R.id.finish_course_edit))
                                .gone()
                        }
                    }
                (dialog.requireView().findViewById<TextView>(R.id.finish_course_cancle)).setOnClickListener {
                    finishWithResult()
                }
                (dialog.requireView().findViewById<TextView>(R.id.finish_course_confirm)).setOnClickListener {
                    (presenter as CoursePresenter?)?.setReplayCount(
                        dialog.requireView().findViewById<RatingBar>(R.id.finish_course_rating).rating.toInt()
                    )
                    // The subscription ignores both the result and any error, so a failed feedback
                    // request is not reported to the user.
                    AppSettings.api.submitLessonFeedback(
                        getCourseId(),
                        dialog.requireView().findViewById<EditText>(R.id.finish_course_edit).text.toString(),
                        dialog.requireView().findViewById<RatingBar>(R.id.finish_course_rating).rating.toInt()
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe({}, {})
                    finishWithResult()
                }
            }
            .setFullScreen()
            .show()
    }

    /**
     * Returns RESULT_OK with cid, the start time in whole seconds (0 when unknown), and the
     * "homework" extra passed through unchanged.
     */
    private fun finishWithResult() {
        val it = Intent()
        it.putExtra("cid", courseId)
        it.putExtra("startTime", (getStartTimeMillis() ?: 0) / 1000)
        it.putExtra("homework", intent.getStringExtra("homework"))
        setResult(RESULT_OK, it)
        finish()
    }

    /**
     * The score is whatever the MedalView holds. showStarCount, addStar and a resumed cached index
     * all change that value.
     */
    override fun getScore() = findViewById<MedalView>(R.id.room_stars).currentStars

    /**
     * Both scales divide a frame height by the lesson's course_size height, or by 1 when it is
     * missing: a 360 px teacher frame and a 720 px course height give 0.5. The frames must already
     * be laid out, because a height of 0 gives a scale of 0.
     */
    override fun showLesson(lesson: DrataViaLesson) {
        runOnUiThread {
            teacherScale =
                findViewById<FrameLayout>(R.id.room_teacher).height.toFloat() / (lesson.course_size?.height
                    ?: 1f)
            setCourseScale(findViewById<FrameLayout>(R.id.room_course).height.toFloat() / (lesson.course_size?.height ?: 1f))
            // An empty background url falls back to the local resource path built from resourceID.
            // A null background makes the "!!" throw.
            findViewById<ImageView>(R.id.room_bac)?.let { bacView ->
                (if (lesson.background!!.url.isEmpty())
                    resourceBaseUrl + "resource/" + lesson.background!!.resourceID.courseImagePath()
                else lesson.background!!.url)?.let {
                    Glide.with(bacView.context)
                        .applyDefaultRequestOptions(RequestOptions())
                        .load(it)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(bacView)
                }
            }
            courseFragment.setSavedWidth(findViewById<ConstraintLayout>(R.id.room_course_root).width)
            // In replay, a template replay_config applies only when the lesson's replayModel is
            // not 0, and each value of 1 in it mutes that source. Otherwise course and teacher
            // audio stay on and the student is muted.
            if (isReplayMode()) {
                if (AppSettings.currentTemplate != null && AppSettings.currentTemplate?.replay_config != null && lesson.replayModel != 0) {
                    AppSettings.currentTemplate?.replay_config?.also {
                        courseFragment.setMute(it.t_mute == 1)
                        courseFragment.setSpeechDisabled(it.wav_mute == 1)
                        teacherFragment.setMuted(it.t_mute == 1)
                        studentFragment.muted = it.s_mute == 1
                    }
                } else {
                    courseFragment.setMute(false)
                    courseFragment.setSpeechDisabled(false)
                    teacherFragment.setMuted(false)
                    studentFragment.muted = true
                }
                // Each dialog item is a scene's pageCost, 0 when missing. The time label falls
                // back to its "not recorded" text when courseBeginTime is null.
                val reportTime = lesson.courseBeginTime
                val title = lessonSource?.headText ?: ""
                val items = lesson.sceneList.map { it.pageCost ?: 0f }
                findViewById<TextView>(R.id.room_pad_review__time)?.visible()
                findViewById<TextView>(R.id.room_pad_review__time)?.text =
                    "学习时间：" + (reportTime
                        ?: "暂未记录")
                findViewById<TextView>(R.id.room_pad_review_tv)?.visible()
                courseDialog?.show(
                    title,
                    reportTime,
                    items,
                    object : ReplayDialog.Listener {
                        // Performs a click on the play button, so setupPlayButton's handler does
                        // the pause or resume work. The isPlaying argument is not read.
                        override fun onPlayStateChanged(isPlaying: Boolean) {
                            findViewById<ImageView>(R.id.room_play).performClick()
                        }

                        // Dialog pages are shifted down by one for restartAt, the inverse of the
                        // sceneIndex - 1 seek in setCurrentScene. Tag 1 marks the play button as
                        // playing again.
                        override fun onPageSelected(page: Int) {
                            teacherFragment.stopPlayback()
                            studentFragment.clearPage()
                            courseFragment.clearPage()
                            (presenter as CoursePresenter?)?.restartAt(page - 1)
                            findViewById<ImageView>(R.id.room_play).tag = 1
                        }

                        override fun onExit() {
                            finish()
                        }
                    }, lesson.sceneList.size
                )
            }
            // pageReady unblocks onBackPressed. It is set before the course fragment is told the
            // lesson is ready.
            pageReady = true
            courseFragment.onLessonReady()
        }
    }

    /**
     * Removes the cover image and the Lottie text from the course frame once loading ends.
     */
    override fun hideLoading() {
        findViewById<FrameLayout>(R.id.room_course).removeView(findViewById<ImageView>(R.id.room_cover_bac))
        findViewById<FrameLayout>(R.id.room_course).removeView(findViewById<LottieAnimationView>(R.id.room_cover_text))
    }

    /**
     * Action types whose start is reported to the presenter through judgeGame in onActionReady.
     */
    private val gameInteractionTypes = arrayOf(
        "ASRandJudge_",
        "CircleGameInteraction_",
        "MutiMatchGameInteraction_",
        "MutiMatchGameWithDoneInteraction_",
        "FacsimileGameInteraction_",
        "FlipFlopGameInteraction_",
        "AudioMutiMatchGameInteraction_",
        "ChooseWrongWordsInteraction_",
        "ChooseRightWordsInteraction_"
    )

    /**
     * The judge key is the type plus the detail's fatherID for "ASRandJudge_", and plus the
     * actionID for every other listed type. For example "CircleGameInteraction_" with actionID
     * "a7" gives "CircleGameInteraction_a7". This runs on the caller's thread, before the UI
     * dispatch.
     */
    override fun onActionReady(actionEngine: TimelineNodeRunner, action: Action) {
        if (action.actionType in gameInteractionTypes) {
            (presenter as CoursePresenter?)?.judgeGame(
                action.actionType + if (action.actionType == "ASRandJudge_") action.detail.fatherID else action.actionID
            )
        }
        runOnUiThread {
            // Routes by objectID. Teacher, student and course objects go to their fragments, and
            // any other objectID also goes to the course fragment.
            when (action.objectID) {
                "Teacher_" -> teacherFragment.handleAction(actionEngine, action)
                "Student_" -> studentFragment.handleAction(actionEngine, action)
                "Course_" -> courseFragment.handleAction(actionEngine, action)
                "Star_" -> {
                    // A null actionType leaves the block. The two star types differ only in the
                    // boolean passed to playAnimation, and both add a star before finishing the
                    // action. Other actionType values match no branch.
                    when (action.actionType ?: return@runOnUiThread) {
                        "GiveStar_" ->
                            findViewById<StarView>(R.id.room_star_view).playAnimation(null, false) {
                                findViewById<MedalView>(R.id.room_stars).addStar()
                                actionEngine.finishAction(action)
                            }
                        "GiveStar2_" ->
                            findViewById<StarView>(R.id.room_star_view).playAnimation(null, true) {
                                findViewById<MedalView>(R.id.room_stars).addStar()
                                actionEngine.finishAction(action)
                            }
                    }
                }
                else -> courseFragment.handleAction(actionEngine, action)
            }
        }
    }

    /**
     * CatonMonitor.appVersion is set to the scene index. In replay the dialog seeks to sceneIndex
     * - 1. With no prepareUrl, one of the two onLoadPartDone calls is counted at once; with one,
     * the student fragment plays that video first.
     */
    override fun setCurrentScene(
        text: String,
        prepareUrl: String?,
        sceneIndex: Int
    ) {
        runOnUiThread {
            courseFragment.setProgressText(text)
            courseFragment.resetBoard()
            teacherFragment.setScene(sceneIndex)
            CatonMonitor.appVersion = sceneIndex.toString()
            // 设置回看当前的场景
            if (isReplayMode()) {
                courseDialog?.seekToPage(sceneIndex - 1)
                if (prepareUrl.isNullOrEmpty()) {
                    onLoadPartDone()
                } else {
                    studentFragment.playVideo(prepareUrl)
                }
            }
        }
    }

    /**
     * The second argument is true only while the course is not minimized.
     */
    override fun showPage(page: PageInfo?) {
        runOnUiThread {
            courseFragment.showTask(page, !isCourseMinimized)
        }
    }

    /**
     * The play controls stay hidden in replay and whenever the user's pauseButton is not 1.
     */
    override fun showLessonDetail(lesson: DrataViaLesson) {
        findViewById<RelativeLayout>(R.id.room_play_bac)?.let{
            if (isReplay || AppSession.getUser()?.pauseButton != 1) {
                it.gone()
                findViewById<ImageView>(R.id.room_play)?.run{
                    gone()
                }
            } else {
                it.visible()
                findViewById<ImageView>(R.id.room_play)?.run{
                    visible()
                }
            }
        }
    }

    /**
     * Choice index 0 resets the stars and switches to scene 0 with toReport set. Any other index
     * resumes from the cached file and scene through startLessonAt with auto set to true. The
     * dialog is kept so pauseCourse and the situation timer can check whether it is showing.
     */
    override fun showResumeDialog(file: String?, scene: Int) {

        resumeDialog = showConfirmDialog(
            title = if (isReplay) "回看提醒" else "学习提示",
            message = if (isReplay) "系统检测到您上次中断了回看学习，是否继续?"
            else "系统检测到您上次中断了学习，是否继续学习?",
            confirm = if (isReplay) "继续" else "继续学习",
            cancle = "从头开始",
            callback = { which, _ ->
                if (which == 0) {
                    findViewById<MedalView>(R.id.room_stars).resetStars()
                    (presenter as CoursePresenter?)?.switchScene(0, toReport = true)
                } else {
                    startLessonAt(file, scene, true)
                }
            }
        )
    }

    /**
     * 从指定的场景开始
     */
    fun startLessonAt(
        funcJsonPath: String? = (presenter as CoursePresenter?)?.getCachedIndex(), sceneStart: Int? = null, auto: Boolean = false
    ) {
        (presenter as CoursePresenter?)?.stopSpeech()
        // The cached index is "scene|action|stars|startTime". For "4|12|7|5000" the start time is
        // 5000 and the stars become 7 (not in replay). The action start is 12, and the scene is 4
        // unless sceneStart is given, so switchScene receives 3, 5000, 12 and auto. Fewer than
        // four fields, or non-numeric ones, throw here.
        var startTime = System.currentTimeMillis()
        var actionStart = sceneStart
        var funcActionStart = 0
        if (!funcJsonPath.isNullOrEmpty()) {
            val actions = funcJsonPath.split("|")
            startTime = actions[3].toLong()
            if (!isReplay) {
                findViewById<MedalView>(R.id.room_stars).currentStars = actions[2].toInt()
            }
            funcActionStart = actions[1].toInt()
            if (actionStart == null) {
                actionStart = funcJsonPath.split("|")[0].toInt()    //重进场景
            }
        }
        // A cached start time of 0 is replaced with the current time.
        if (startTime == 0L) {
            startTime = System.currentTimeMillis()
        }
        (presenter as CoursePresenter?)?.switchScene(
            (actionStart ?: 1) - 1, startTime, funcActionStart, auto
        )
    }

    /**
     * isReplay is set from the intent in onPreInit and cleared only by exitReplay.
     */
    fun isReplayMode() = isReplay

    fun exitReplay() {
        isReplay = false
    }

    /**
     * Gson returns null for a missing "course" extra, which leaves courseId "0_0_0". Outside
     * replay only the first three underscore parts are kept, so "12_3_4_99" becomes "12_3_4", and
     * an id with fewer than three parts throws. The cid is then sent as a global, not local,
     * broadcast.
     */
    override fun onPreInit() {
        val course = intent.getStringExtra("course")
        isReplay = intent.getBooleanExtra("replay", false)
        lessonSource = AppSession.getGson().fromJson(course, LessonSource::class.java)
        courseId = lessonSource?.cid ?: "0_0_0"
        if (!isReplay) {
            val courseIds = courseId.split("_")
            courseId = "${courseIds[0]}_${courseIds[1]}_${courseIds[2]}"
        }
        Intent("com.dratavia.abc.huawei.download.cid").apply {
            putExtra("cid", courseId)
            sendBroadcast(this)
        }
        CatonMonitor.pageName = courseId
    }

    /**
     * A teacher name stored as the literal string "null" is shown as "Teacher". A missing jsonUrl
     * is passed to the presenter as an empty string.
     */
    fun newPresenter(): CoursePresenter {
        lessonSource?.teacherName?.let{
            findViewById<TextView>(R.id.room_teacher_name).text =
                if (it == "null") "Teacher" else it
        }
        findViewById<TextView>(R.id.room_title)?.run {
            text = lessonSource?.headText
        }
        return CoursePresenter(this, lessonSource?.jsonUrl ?: "", courseId, lessonSource?.version, isReplay)
    }

    fun getCourseId() = courseId

    fun onSayNameTime() {
        (presenter as CoursePresenter?)?.playSayName()
    }

    /**
     * Other components reach the bound RoomService through this connection. dispatchIntent uses it
     * to report ASR error codes.
     */
    val roomService get() = roomServiceConnection

    override fun stopSituationTimer() {
        situationTimer?.dispose()
        situationTimer = null
    }

    override fun getStudySeconds(): Int {
        return studySeconds
    }

    fun getCourseScale() = courseScale

    /**
     * The upload starts after a fixed 1-second delay in GlobalScope, so it is not cancelled when
     * the activity finishes. It uses the application context rather than the activity.
     */
    override fun uploadRecordResult(
        wavPath: String,
        _score: Float,
        content: String,
        backAnswer: String,
        wx_session_id: String,
        isFacsimile: Boolean,
        isUseABCVoice: Boolean,
        startTime: Long,
        fullMark: Boolean,
        manualScores: String?
    ) {
        GlobalScope.launch {
            delay(1000)
            MediaUploader.uploadAnswerRecord(
                wavPath,
                _score,
                content,
                backAnswer,
                wx_session_id,
                BaseApplication.context,
                getCourseId(),
                isFacsimile,
                isUseABCVoice,
                startTime,
                fullMark,
                manualScores
            )
        }
    }

    /**
     * Synchronized, because two parts each report completion and only the second call of a pair
     * acts. That call resets the counter, unpauses the teacher with autoplay off and resumes the
     * student after a delay. A third call starts a new pair at 1.
     */
    @Synchronized
    fun onLoadPartDone() {
        finishCounter++
        if (finishCounter == 2) {
            finishCounter = 0
            teacherFragment.setPaused(false)
            teacherFragment.setAutoPlay(false)
            studentFragment.delayedResume()
        }
    }

    /**
     * An empty stop reason is passed to the student fragment.
     */
    fun resetStudentText() {
        studentFragment.stopRecording("")
    }

    fun getStartTimeMillis() = (presenter as CoursePresenter?)?.getStartTime()

    private var errorDialog: Dialog? = null

    /**
     * Returns early while the previous dialog is still showing, so repeated failures do not stack
     * dialogs. Retry and a confirmed download both dismiss it and call startLessonAt with its
     * defaults, which reads the presenter's cached index at that moment. Cancelling the download
     * only logs an event.
     */
    fun showCourseLoadingError() {
        if (errorDialog?.isShowing == true) {
            return
        }
        this.sendMTAEvent("course_loading_failed_show")
        errorDialog = SuperDialog.Builder(this)
            .setStyleRes(R.layout.dialog_course_mp4_error)
            .setInitView { dialog, builder ->
                with(dialog.requireView()) {
                    findViewById<TextView>(R.id.courseErrorToRetry).setOnClickListener {
                        (this@RoomActivity).sendMTAEvent("course_loading_retry")
                        dialog.dismissAllowingStateLoss()
                        startLessonAt()
                    }
                    findViewById<TextView>(R.id.courseErrorToDownload).setOnClickListener {
                        (this@RoomActivity).sendMTAEvent("course_loading_download")
                        // 点击“联网”，进入课件下载页
                        DialogStepDownloading()
                            .setConfirmCallback {
                                (this@RoomActivity).sendMTAEvent("course_loading_run_course")
                                dialog.dismissAllowingStateLoss()
                                startLessonAt()
                            }
                            .setCancelCallback {
                                (this@RoomActivity).sendMTAEvent("学习中加载失败_下载取消")
                            }
                            .withData(getCourseId()).showInManager(supportFragmentManager)
                    }
                }
            }
            .show().dialog
    }

    /**
     * Hides the student_cover2 image. Nothing in this activity shows it again.
     */
    fun showStudentCover() {
        // 隐藏学生封面
        findViewById<ImageView>(R.id.student_cover2).gone()
    }

    fun hasLessonData() = (presenter as CoursePresenter?)?.hasLessonData() == true

    override fun isPortrait() = false

    override fun isImmersive() = true

    fun initListener() {}

    /**
     * Any restored state makes the user leave: the dialog's only action finishes the activity.
     */
    override fun onRestore() {
        setDialog(
            showMessageDialog("检测到您对应用的设置进行了更改或异常中断，请重新进入。", title = "提示") { _, _ ->
                finish()
            }
        )
    }

    /**
     * These two actions are handled in dispatchIntent, alongside the ones the base class
     * registers.
     */
    override fun getExtraActions(): Array<String> =
        arrayOf("com.dratavia.abc.huawei.xunfei_error", "com.dratavia.abc.huawei.netchanged.home")

    /**
     * Logs the user's entry and the heap figures in MB, using 1048576 bytes per MB, so a maxMemory
     * of 268435456 logs 256.0. It then sends the course_open event with course and user ids.
     */
    override fun loadData() {

        // 输出内容到日志
        "${AppSession.getDrataviaId()} 进入 $courseId".writeInfoToLog()
        //打印内存消耗情况
        val vmMax: Double = Runtime.getRuntime().maxMemory().toDouble()
        val vmTotal: Double = Runtime.getRuntime().totalMemory().toDouble()
        val vmFree: Double = Runtime.getRuntime().freeMemory().toDouble()
        val mb: Double = 1048576.0
        val hs1: String = (vmMax * 1 / mb).toString()
        val hs2: String = (vmTotal * 1 / mb).toString()
        val hs3: String = (vmFree * 1 / mb).toString()
        val hs: String = "maxMemory:" + hs1 + ";totalMemory:" + hs2 + ";freeMemory:" + hs3
        hs.writeInfoToLog()
        //上报进入教室
        this.sendMTAEvent("course_open",
            "course_open_courseID" to courseId,
            "course_open_userID" to AppSession.getDrataviaId().toString()
        )

    }

    /**
     * Order matters: the replay dialog, back button and play button are set up before the
     * fragments are added, and the frame rects and layout params are captured after. In replay the
     * back button is made invisible and play is removed. On phones the back button's width is also
     * forced to 1 px.
     */
    override fun initViews() {
        setStreamVolume()
        courseDialog = ReplayDialog(this) {
            finish()
        }
        findViewById<ImageView>(R.id.room_back)
            .setOnClickListener {
                onBackPressed()
            }
        setupPlayButton()
        supportFragmentManager.beginTransaction()
            .add(com.dratavia.abc.huawei.R.id.room_course, courseFragment)
            .add(com.dratavia.abc.huawei.R.id.room_teacher, teacherFragment)
            .add(R.id.room_student, studentFragment)
            .commitAllowingStateLoss()
        if (isReplay) {
            findViewById<ImageView>(R.id.room_back)!!.invisible()
            findViewById<ImageView>(R.id.room_play)?.run{
                gone()
            }
            if(!AppSession.isPad()){
                val layoutParams = findViewById<ImageView>(R.id.room_back)!!.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.width = 1
                findViewById<ImageView>(R.id.room_back)!!.layoutParams = layoutParams
            }
        }
        findViewById<TextView>(R.id.room_teacher_name).typeface = AppSettings.mediumTypeface
        findViewById<FrameLayout>(R.id.room_course).getGlobalVisibleRect(courseRect)
        findViewById<FrameLayout>(R.id.room_teacher).getGlobalVisibleRect(teacherRect)
        findViewById<TextView>(R.id.room_title)?.run{
            typeface = AppSettings.boldTypeface
        }

        teacherLayoutParams = findViewById<FrameLayout>(R.id.room_teacher).layoutParams
        courseLayoutParams = findViewById<FrameLayout>(R.id.room_course).layoutParams

        isLowEndDevice = detectLowEndDevice()

        // A tap on the root toggles the controls only while the guide is not collapsed. A one-shot
        // 4-second timer runs the first toggle, which hides the initially visible controls.
        findViewById<ConstraintLayout>(R.id.room_root)?.let { root ->
            root.setOnClickListener {
                if (!findViewById<RoomGuide>(R.id.room_guide).isCollapsed()) {
                    toggleControls()
                }
            }

            Observable.timer(4, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    toggleControls() // 定时隐藏控制按钮
                }
                .addTo(disposables)
        }
    }

    /**
     * Each call cancels the pending auto-hide and stops running animations first. When the back
     * button is gone, it slides both controls in, with play only outside replay and when
     * pauseButton is 1, and schedules another toggle in 4 seconds. Otherwise it slides them out,
     * and both are set gone only when that animation ends.
     */
    private fun toggleControls() {
        hideTimer?.dispose()
        findViewById<ImageView>(R.id.room_back).clearAnimation()
        findViewById<ImageView>(R.id.room_play).clearAnimation()
        if (findViewById<ImageView>(R.id.room_back).isGone()) {
            findViewById<ImageView>(R.id.room_back).visible()
            val showAnim = AnimationUtils.loadAnimation(
                this, R.anim.abc_slide_in_top
            )
            findViewById<ImageView>(R.id.room_back).startAnimation(showAnim)
            if (!isReplay && AppSession.getUser()?.pauseButton == 1) {
                if (AppSession.getUser()?.pauseButton == 1) {
                    findViewById<ImageView>(R.id.room_play).visible()
                    findViewById<ImageView>(R.id.room_play).startAnimation(showAnim)
                }

            }
            hideTimer = Observable.timer(4, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    toggleControls() // 定时隐藏控制按钮
                }
        } else {
            val hideAnim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_top).apply {
                finishListener {
                    findViewById<ImageView>(R.id.room_back).gone()
                    findViewById<ImageView>(R.id.room_play).gone()
                }
            }
            findViewById<ImageView>(R.id.room_back).startAnimation(hideAnim)
            if (!isReplay && AppSession.getUser()?.pauseButton == 1) {
                findViewById<ImageView>(R.id.room_play).startAnimation(hideAnim)
            }

        }
    }

    /**
     * The tag holds the state: 1 means playing and selected, 0 means paused. A tap while playing
     * does nothing until the teacher video is playing. Then, if the guide is not collapsed, the
     * student playback follows the new state. If it is collapsed, the course video follows, the
     * teacher is paused, and the presenter restarts at the dialog's current page, clamped to 0 or
     * 0 with no dialog.
     */
    private fun setupPlayButton() {
        val playView = findViewById<ImageView>(R.id.room_play)
        playView.isSelected = true
        playView.tag = 1
        playView.setOnClickListener {
            if (playView.tag == 0) {
                playView.isSelected = true
                playView.tag = 1
                teacherFragment.setCoverVisible(false)
                if(!findViewById<RoomGuide>(R.id.room_guide).isCollapsed()) {
                    teacherFragment.setPaused(false)
                }
            } else {
                if (!teacherFragment.isVideoPlaying()) return@setOnClickListener // 还没有进行任何操作
                playView.isSelected = false
                if(!findViewById<RoomGuide>(R.id.room_guide).isCollapsed()) {
                    teacherFragment.setPaused(true)
                }
                playView.tag = 0
            }
            if(!findViewById<RoomGuide>(R.id.room_guide).isCollapsed()) {
                studentFragment.switchPlayback(playView.tag == 0)
            } else {
                courseFragment.setVideoPaused(playView.tag == 0)
                var playPosition = courseDialog?.getCurrentPage() ?: 0
                if (playPosition < 0) {
                    playPosition = 0
                }
                studentFragment.setRecordingEnabled(true)
                teacherFragment.setPaused(true)
                (presenter as CoursePresenter?)?.restartAt(playPosition)
            }
        }
    }

    /**
     * The first line of /proc/meminfo is MemTotal in kB, and cpuinfo_max_freq is in kHz, so
     * dividing by a million gives GB and GHz. "MemTotal: 1893452 kB" gives about 1.89, below 2.5,
     * so the device counts as low-end. A 2000000 kHz CPU gives 2.0. If either read or parse
     * throws, available stays true and the device is not low-end.
     */
    private fun detectLowEndDevice(): Boolean {
        var available = true
        try {
            val memory = BufferedReader(FileReader("/proc/meminfo"), 8192)
                .use {
                    (it.readLine()
                        .filter { it in '0'..'9' }
                        .toInt() / 1000f / 1000f)
                }
            val cpu =
                BufferedReader(FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"), 8192)
                    .use { (it.readLine().toInt() / 1000f / 1000f) }
            printIfEnabled(AppSession.isDebug(), "内存：" + memory + "  CPU:" + cpu)
            available = memory >= 2.5f && cpu >= 1.6f
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return !available
    }

    /**
     * The web view is released before super.onDestroy. Exceptions from super and from stopping the
     * AudioPlayer2 singleton are swallowed so the dialog and timer cleanup after them still runs.
     */
    override fun onDestroy() {
        webView?.release()
        webView = null
        try {
            super.onDestroy()
        } catch (e: Throwable) {
        }
        try {
            AudioPlayer2.getInstance().stop()
        } catch (e: Throwable) {
        }
        courseDialog?.dismiss()
        courseDialog = null
        resumeDialog?.dismiss()
        resumeDialog = null
        hideTimer?.dispose()
        hideTimer = null
    }

    /**
     * Runs on the main thread after the base class has handled the intent. An ASR error code is
     * always reported to the service. Code 10118 shows the no-voice tip. Code 20006 clears the
     * engines and forces an exit, and other codes are only reported.
     */
    override fun dispatchIntent(it: Intent?) {
        super.dispatchIntent(it)
        runOnUiThread {
            when (it?.action ?: return@runOnUiThread) {
                "com.dratavia.abc.huawei.xunfei_error" -> {
                    val errorCode = it.getIntExtra("code", 0)
                    roomService.reportAsrError(errorCode)
                    when (errorCode) {
                        10118 -> showNoVoiceTip()
                        20006 -> {
                            (presenter as CoursePresenter?)?.clearEngines()
                            showMessageDialog("抱歉，语音识别出现问题，请重新进入。", title = "提示") { _, _ ->
                                finish()
                            }
                        }
                    }

                }
                "com.dratavia.abc.huawei.not.tell" -> {
                    showNoVoiceTip()
                }
                "com.dratavia.abc.huawei.not.tell.cancle" -> {
                    dismissVoiceTip()
                }
                "com.dratavia.abc.huawei.netchanged.home" -> {
                    // The network-loss exit applies only when getMode() is 1 (no test index).
                    if (AppSession.getMode() <= 1) {
                        (presenter as CoursePresenter?)?.pauseCourseEngine()
                        showMessageDialog(
                            "抱歉，检测到您网络断开影响学习，请连接网络后重新进入",
                            title = "警告"
                        ) { _, _ ->
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored until showLesson sets pageReady. A visible web view gets the press as a script call,
     * and a visible game cover closes the game. A finished lesson returns its result. Otherwise
     * choice 0 clears the engines and finishes without a result, and any other choice keeps the
     * lesson open.
     */
    override fun onBackPressed() {
        if(!pageReady) return
        if(findViewById<FrameLayout>(R.id.room_webview).visibility == View.VISIBLE) {
            runGameScript("appAndroidBackButton()")
            return
        }
        if(findViewById<ConstraintLayout>(R.id.room_game).visibility == View.VISIBLE) {
            closeGame()
            return
        }
        if ((presenter as CoursePresenter?)?.isFinished() == true) {
            finishWithResult()
        } else {
            showConfirmDialog(
                title = "确认退出",
                message = if (intent.getBooleanExtra("isMain", false)) "学习还未结束，完成学习可领取神秘礼物哦。确定要退出？" else "学习还未结束，真的要退出吗？",
                confirm = "继续",
                cancle = "退出",
                callback = { which, _ ->
                    if (which == 0) {
                        (presenter as CoursePresenter?)?.clearEngines()
                        finish()
                    }
                }
            )
        }
    }

    /**
     * While the lesson is unfinished and no resume dialog is showing, the teacher cover is shown.
     * The board is reset and the engine paused only when the play tag is not 0. AudioPlayer2 is
     * paused in every case.
     */
    private fun pauseCourse() {
        if (!isLessonFinished && resumeDialog?.isShowing != true) {
            if(findViewById<ImageView>(R.id.room_play).tag != 0){
                courseFragment.resetBoard()
                (presenter as CoursePresenter?)?.pauseCourseEngine()
            }
            teacherFragment.setCoverVisible(true)
        }
        AudioPlayer2.getInstance().pause()

    }

    /**
     * The teacher is paused before super.onPause. The situation timer is nulled so onResume
     * creates a new one, and the loading fragment and error dialog are closed so they do not
     * outlive the pause.
     */
    override fun onPause() {
        teacherFragment.setPaused(true)
        super.onPause()
        pauseTimer?.dispose()
        pauseCourse()
        isPaused = true
        webView?.pause()
        loadingFragment?.dismissAllowingStateLoss()
        situationTimer?.dispose()
        situationTimer = null
        errorDialog?.dismiss()
    }

    private var pageReady = false

    /**
     * A missing "course" extra shows a toast and stops here, so no permission check, loading or
     * situation timer runs. The game cover is hidden on every resume. The camera permission is
     * requested only when openCamera is set.
     */
    override fun onResume() {
        super.onResume()
        isPaused = false
        val course = intent.getStringExtra("course")
        if (course == null) {
            this.toast("学习内容信息不能为空")
            return
        }
        findViewById<ConstraintLayout>(R.id.room_game).gone()
        webView?.resume()
        val needPermissions = if (BasicState.openCamera) {
            arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA
            )
        } else {
            arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO
            )
        }
        PermissionX.checkPermissions(
            this,
            needPermissions
        ) {
            if (it) {
                // A null course path makes the "!!" throw. A new loading fragment is shown on
                // every granted resume, and onPause dismisses it.
                setResourceBaseUrl(StorageUtils.getCourseSubPath(getCourseId().toString())!!)

                loadingFragment = CourseLoadingFragment()
                    .prepare(course, getCourseId(), (presenter as CoursePresenter?)?.getLesson()) { data: DrataViaLesson? ->
                        studentFragment.onCourseLoaded()
                        // Loaded data goes to the presenter. With null data the teacher is
                        // restored, and if the lesson is unfinished, playing and not in a web
                        // game, the course is unminimized and restarted from the cached index.
                        if (data != null) {
                            (presenter as CoursePresenter?)?.loadLesson(data)
                        } else {
                            teacherFragment.restore()
                            isPaused = false
                            if (!isLessonFinished && findViewById<ImageView>(R.id.room_play).tag != 0 && findViewById<FrameLayout>(R.id.room_webview).isGone()) {
                                setCourseMinimized(false)
                                startLessonAt((presenter as CoursePresenter?)?.getCachedIndex())
                            }
                        }
                    }.show(this.supportFragmentManager)
            } else {
                this.toast("权限缺失")
                finish()
            }
        }

        // Replay sessions never create the situation timer.
        if (isReplay) return
        // The test "isDisposed != false" is true both when there is no timer and when it has been
        // disposed, so at most one interval runs.
        if (situationTimer?.isDisposed != false) {
            // 每5秒上报一次学习情况
            situationTimer = Observable
                .interval(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Each tick builds the shared params plus this lesson's values and joins them
                    // as "key=value&" pairs, keeping the trailing "&". Only the token is
                    // URL-encoded. The URL is saved as the "situation2" cache keyed by the begin
                    // time in seconds. The error handler is empty, so an error ends the interval
                    // silently.
                    if (findViewById<ImageView>(R.id.room_play).isSelected && resumeDialog?.isShowing != true) {
                        studySeconds += 5
                        val params = NetworkUtils.buildCommonParams()
                        params["cid"] = getCourseId()
                        params["stars"] = getScore()
                        val beginTime = ((presenter as CoursePresenter?)?.getBeginTime() ?: 0L) / 1000
                        params["beginTime"] = beginTime
                        params["device"] = Build.BRAND + "-" + Build.MODEL
                        params["isFinished"] = 1
                        params["score"] = 0
                        params["duration"] = studySeconds
                        params["action"] = "end"
                        params["starttime"] = ((presenter as CoursePresenter?)?.getStartTime() ?: 0L) / 1000
                        params["useReplay"] = 1
                        params["lastPage"] = (presenter as CoursePresenter?)?.getSceneIndex() ?: 0
                        params["token"] = URLEncoder.encode(AppSession.getActiveToken(), "utf-8")
                        // 录屏开关，1开启，0关闭
                        params["auth_record"] = if (AppSettings.screenRecordEnabled) 1 else 0
                        val strParams = StringBuffer()
                        for (item in params) {
                            strParams.append(item.key.toString() + "=${item.value}" + "&")
                        }
                        val oldCache = "${ApiClient.baseUrl}/course/app/lesson/situation2?$strParams"

                        DownloadRepository.instance?.saveCache("situation2", oldCache, beginTime.toString())
                    }
                }, {})
        }
    }

    /**
     * The course fragment and showLesson's background lookup use the same base path.
     */
    private fun setResourceBaseUrl(path: String) {
        courseFragment.basePath = path
        resourceBaseUrl = path
    }

    /**
     * The course fragment's _blackboardPercent is kept equal to courseScale.
     */
    fun setCourseScale(
        scale: Float
    ) {
        courseScale = scale
        courseFragment._blackboardPercent = scale
    }

    fun stopPlayback() {
        (presenter as CoursePresenter?)?.stopAudio()
    }

    /**
     * Only the enabled state changes. The tag and selection that setupPlayButton reads are not
     * touched.
     */
    fun setPlayEnabled(enabled: Boolean) {
        findViewById<ImageView>(R.id.room_play).isEnabled = enabled
    }

    /**
     * Always unminimizes first. With the guide already collapsed, finish runs at once. Otherwise,
     * with isHideError the hint is hidden before collapsing; without it the hint is shown after
     * the collapse. finish runs after the collapse.
     */
    fun runAfterGuide(isHideError: Boolean, finish: () -> Unit) {
        setCourseMinimized(false)
        if (findViewById<RoomGuide>(R.id.room_guide).isCollapsed()){
            finish()
            return
        }
        if (isHideError){
            courseFragment.setHintVisible(false)
        }
        findViewById<RoomGuide>(R.id.room_guide).collapse {
            if (!isHideError){
                courseFragment.setHintVisible(true)
            }
            finish()
        }
    }

    /**
     * The hint is hidden and finish runs only after the expand animation's callback, on the main
     * thread.
     */
    fun showGuideAndRun(finish: (() -> Unit)?) {
        runOnUiThread{
            findViewById<RoomGuide>(R.id.room_guide).expand {
                courseFragment.setHintVisible(false)
                finish?.invoke()
            }
        }
    }

    /**
     * Unlike showGuideAndRun, reset has no callback, so finish runs right after it in the same
     * main-thread block.
     */
    fun hideGuideAndRun(finish: (() -> Unit)?) {
        runOnUiThread{
            findViewById<RoomGuide>(R.id.room_guide).reset()
            courseFragment.setHintVisible(false)
            finish?.invoke()
        }
    }

    fun dispatchAction(
        actionEngine: TimelineNodeRunner,
        action: Action
    ) {
        (presenter as CoursePresenter?)?.judgeAsrAction(actionEngine, action)
    }

    /**
     * Everything runs after the guide collapses. finish is invoked first, and answer start is
     * reported only online. A present answerDetail2 selects the MicroView3 overlay. Otherwise the
     * course fragment plays the detail.
     */
    fun playAction(
        actionEngine: TimelineNodeRunner,
        action: Action,
        isOffline: Boolean = false,
        speechEvaluator: SpeechEvaluator? = null,
        finish: (() -> Unit)? = null
    ) {
        runAfterGuide(true) {
            finish?.invoke()
            if (!isOffline) {
                notifyAnswerStart()
            }
            // Preloading is turned off, and any earlier overlay with the "MicroView3" tag is
            // removed, so the lookups by tag find this new one.
            if (action.detail.answerDetail2 != null) {
                (presenter as CoursePresenter?)?.setPreloaded(false)
                val oldView =
                    (window.decorView.rootView as ViewGroup).findViewWithTag<View>("MicroView3")
                if (oldView != null) {
                    (oldView.parent as ViewGroup).removeView(oldView)
                }
                // With a service list from the action, every entry is kept except "xunfeiASR",
                // which stays only when lessonSource's withXunFeiASR is 1. Without one, that
                // service is added when the flag is 1, then "drataviaASR" with "{}" params always.
                // [xunfeiASR, other] with the flag 0 gives [other].
                val serviceList = ArrayList<SpeechService>()
                val speechServices = action.detail.speechServices2
                if (!speechServices.isNullOrEmpty()) {
                    //有算法api给的service列表，这里做下localControl逻辑判断
                    for (service in speechServices) {
                        //地方逻辑判断, withXunFeiASR控制走不走科大
                        if (service.serverName == "xunfeiASR") {
                            if (lessonSource?.withXunFeiASR == 1) {
                                serviceList.add(service)
                            }
                        } else {
                            serviceList.add(service)
                        }
                    }
                } else {
                    if (lessonSource?.withXunFeiASR == 1) {
                        serviceList.add(SpeechService(serverName = "xunfeiASR", params = null))
                    }
                    serviceList.add(
                        SpeechService(
                            serverName = "drataviaASR",
                            params = DrataviaASRParams("{}")
                        )
                    )
                }
                // The filtered list is written back into the action's detail, so the overlay and
                // any later use of this action see it.
                action.detail.speechServices2 = serviceList
                val view = window.decorView.rootView as ViewGroup
                // round is the presenter's count for actionType plus fatherID, 1 when unknown. The
                // hit strings are placed unquoted into the JSON detail, so they must already be
                // JSON values. The start callback reports the wav URL built from the course id,
                // voice flag, start time and session.
                val infoView = MicroView3(
                    this@RoomActivity,
                    round =
                    (presenter as CoursePresenter?)?.getLessonCount("${action.actionType}${action.detail.fatherID}")
                        ?: 1,
                    preview = isOffline,
                    actionDetail = action.detail,
                    speechHits = { hit: String, hitIncreased: String ->
                        reportAnswer(
                            "MicroView",
                            "ASR_REPLAY_HITS",
                            "{\"hits\":${hit},\"hits_increased\":${hitIncreased}}",
                            0.0,
                            null
                        )
                    },
                    speechStart = { startTime: Long, sessionId: String, isUseABCVoice: Boolean ->
                        reportAnswer(
                            "MicroView",
                            "ASR_REPLAY_BEGIN",
                            "{\"voiceUrl\":\"" + MediaUploader.buildWavUrl(
                                getCourseId(),
                                isUseABCVoice,
                                startTime,
                                sessionId
                            ) + "\"}",
                            0.0,
                            null
                        )
                    },
                    speechServiceResult = { result: SpeechCallBackBean, micView: MicroView3 ->
                        (presenter as CoursePresenter?)?.startEvaluate(
                            actionEngine,
                            result,
                            action,
                            getScore(),
                            (presenter as CoursePresenter?)?.getActionIndex() ?: 0
                        ) { scene: Scene?, actionPath: String?, nodeIndex: String?, hits: List<AnswerHit>?, isRight: Boolean, _: String? ->
                            runOnUiThread {
                                // After the overlay shows the score, the guide expands and the
                                // result is reported. smileNum 1 maps to 0, which is sent as -1; 2
                                // stays 2, 3 becomes 1, and anything else, including null, sends
                                // 100. A null score is sent as the string "null".
                                micView.showScore(hits, isRight, scene?.resultInfo?.smileNum) {
                                    showGuideAndRun {
                                        val smileLevel = when (scene?.resultInfo?.smileNum) {
                                            1 -> 0
                                            2 -> 2
                                            3 -> 1
                                            else -> 100
                                        }
                                        (presenter as CoursePresenter?)?.reportGameResult(
                                            action.detail.fatherID,
                                            action.actionType,
                                            scene?.resultInfo?.score.toString(),
                                            action.detail.answer,
                                            if (smileLevel == 0) -1 else smileLevel,
                                            action.detail.fatherID,
                                            scene?.type ?: ""
                                        )
                                        // With a timeline the node path is built; actionPath
                                        // "scenes[2]" and nodeIndex "1" give
                                        // "scenes[2].detail.timeline.nodes[1].actions[0]". The
                                        // scene object's own sceneIndex is overwritten before it
                                        // is wrapped as a one-scene lesson for judgeGame. Without
                                        // a timeline the action finishes at once.
                                        if (scene?.timeline != null) {
                                            val nodePath = actionPath + ".detail.timeline.nodes[" + nodeIndex + "].actions[0]"
                                            // 把判定结果场景包装成只有一个场景的课程来播放
                                            val lesson = DrataViaLesson()
                                            scene.sceneIndex = "_fake_for_ASR_Judge_return"
                                            lesson.sceneList = Array(1) { scene }.toMutableList()
                                            lesson.sceneCount = 1
                                            (presenter as CoursePresenter?)?.judgeGame(
                                                actionEngine,
                                                action,
                                                lesson,
                                                scene.sceneIndex,
                                                nodePath
                                            )
                                        } else {
                                            actionEngine.finishAction(action)
                                        }
                                    }
                                }
                            }
                        }
                    },
                    asr = speechEvaluator
                )
                // The overlay is added to the window's root view, above the activity layout.
                view.addView(infoView)
            } else {
                // Three callbacks follow. The first reports the recording's wav URL. The second
                // evaluates the speech result and expands the guide after the course fragment has
                // loaded. The third evaluates the returned json with an empty completion, then
                // expands the guide.
                courseFragment.playDetail(
                    isOffline, action.detail,
                    { startTime: Long, sessionId: String, isUseABCVoice: Boolean ->
                        reportAnswer(
                            "MicroView",
                            "ASR_REPLAY_BEGIN",
                            "{\"voiceUrl\":\"" + MediaUploader.buildWavUrl(
                                getCourseId(),
                                isUseABCVoice,
                                startTime,
                                sessionId
                            ) + "\"}",
                            0.0,
                            null
                        )
                    },
                    { result: SpeechCallBackBean ->
                        (presenter as CoursePresenter?)?.startEvaluate(
                            actionEngine,
                            result,
                            action,
                            getScore(),
                            (presenter as CoursePresenter?)?.getActionIndex() ?: 0
                        ) { _, _, _, _, _, _ ->
                            runOnUiThread {
                                courseFragment.runAfterLoad {
                                    showGuideAndRun(null)
                                }
                            }
                        }
                    },
                    { json, _ ->
                        runOnUiThread {
                            courseFragment.runAfterLoad {
                                (presenter as CoursePresenter?)?.startEvaluate(
                                    actionEngine,
                                    json,
                                    action,
                                    getScore(),
                                    (presenter as CoursePresenter?)?.getActionIndex() ?: 0
                                ) {}
                                showGuideAndRun(null)
                            }
                        }
                    })
            }
        }
    }

    /**
     * The action finishes only after the presenter's completion runs and the guide has expanded. A
     * null engine still submits the answer but skips the guide and the finish.
     */
    fun evaluateAction(
        actionEngine: TimelineNodeRunner?,
        action: Action,
        type: String,
        s: String,
        score: Int,
        callback: ((String) -> Unit)?
    ) {
        (presenter as CoursePresenter?)?.submitAnswer(action, type, s, callback, score) {
            if (actionEngine != null) {
                runOnUiThread {
                    showGuideAndRun {
                        actionEngine.finishAction(action)
                    }
                }
            }
        }
    }

    /**
     * The result is submitted only after the guide has expanded.
     */
    fun scoreAction(
        actionEngine: TimelineNodeRunner,
        action: Action,
        type: String,
        s: String,
        first: Int,
        second: Int
    ) {
        showGuideAndRun {
            (presenter as CoursePresenter?)?.submitGameResult(actionEngine, action, type, s, first, second)
        }
    }

    /**
     * The presenter runs the action and calls finish.
     */
    fun submitAction(action: Action, finish: () -> Unit) {
        (presenter as CoursePresenter?)?.runAction(action, finish)
    }

    /**
     * The info is submitted only after the guide has expanded. finish and index are passed
     * through.
     */
    fun playLessonStep(
        actionEngine: TimelineNodeRunner,
        action: Action,
        id: String,
        type: String,
        info: String,
        index: Int,
        finish: () -> Unit
    ) {
        showGuideAndRun {
            (presenter as CoursePresenter?)?.submitInfo(actionEngine, action, id, type, info, finish, index)
        }
    }

    /**
     * The resource played is always the action detail's resourceID. The two flags are passed
     * through unchanged.
     */
    fun playVoiceAction(
        actionEngine: TimelineNodeRunner,
        action: Action,
        type: String,
        info: String,
        first: Boolean,
        second: Boolean
    ) {
        (presenter as CoursePresenter?)?.playResource(
            actionEngine,
            action,
            action.detail.resourceID,
            type,
            info,
            first,
            second
        )
    }

    fun notifyAnswerStart() {
        (presenter as CoursePresenter?)?.onAnswerStart()
    }

    /**
     * Thin delegates. reportAnswer goes to the presenter's reportAnswer, and logJsonEvent goes to
     * reportJsonAnswer with the json path.
     */
    fun reportAnswer(
        key: String,
        subjectType: String,
        detail: String,
        time: Double,
        callback: ((String?, Long) -> Unit)?
    ) {
        (presenter as CoursePresenter?)?.reportAnswer(key, subjectType, detail, time, callback)
    }

    fun logJsonEvent(
        jsonPath: String,
        key: String,
        subjectType: String,
        callback: ((String?, Long) -> Unit)?
    ) {
        (presenter as CoursePresenter?)?.reportJsonAnswer(jsonPath, key, subjectType, callback)
    }

    /**
     * Does nothing when no overlay with the "MicroView3" tag exists.
     */
    fun showHits(hits: List<AnswerHit>, list: List<AnswerHit>?, index: Int) {
        val rootView = window.decorView.rootView as ViewGroup
        rootView.findViewWithTag<MicroView3>("MicroView3")?.updateHits(hits, list, index)
    }

    /**
     * Reuses the existing overlay. It is reset, then shows green when is_markGreen is 1 with the
     * detail's smileNum. After that the guide expands, the action runs, and the action finishes.
     * Without an overlay nothing happens.
     */
    fun showMicroFeedback(
        actionEngine: TimelineNodeRunner,
        action: Action
    ) {
        val rootView = window.decorView.rootView as ViewGroup
        rootView.findViewWithTag<MicroView3>("MicroView3")?.run {
            this.reset()
            val isMarkGreen = action.detail.is_markGreen == 1
            val resultInfo = action.detail.resultInfo
            this.showScore(null, isMarkGreen, resultInfo?.smileNum) {
                showGuideAndRun {
                    submitAction(action) {
                        actionEngine.finishAction(action)
                    }
                }
            }
        }
    }

    /**
     * Handles three cases. Unminimizing restores the saved params and scales the board by
     * courseScale against room_course_static's size. Minimizing swaps the params and scales by
     * teacherScale against room_teacher_static's size. Staying minimized reapplies that scale on
     * low-end devices. Scaling is posted so it reads sizes after layout. On other devices
     * animateCourseLayout does the move.
     */
    fun setCourseMinimized(minimized: Boolean) {
        if (isCourseMinimized && !minimized) {
            courseFragment.setViewsVisible(true)
            if (isLowEndDevice) { // 低端机不用动画
                // 直接设置大小
                findViewById<FrameLayout>(R.id.room_teacher).layoutParams = teacherLayoutParams
                findViewById<FrameLayout>(R.id.room_course).layoutParams = courseLayoutParams
                findViewById<FrameLayout>(R.id.room_course).post {
                    courseFragment.applyBoardScale(
                        getCourseScale(),
                        findViewById<View>(R.id.room_course_static).width,
                        findViewById<View>(R.id.room_course_static).height
                    )
                }
            } else {
                animateCourseLayout(false)
            }
            isCourseMinimized = false
        } else if (!isCourseMinimized && minimized) {
            courseFragment.setViewsVisible(false)
            if (isLowEndDevice) { // 低端机不用动画
                // 直接设置大小
                findViewById<FrameLayout>(R.id.room_teacher).layoutParams = courseLayoutParams
                // The course frame takes room_teacher_static's own params object, not a copy.
                findViewById<FrameLayout>(R.id.room_course).layoutParams =
                    findViewById<View>(R.id.room_teacher_static).layoutParams
                findViewById<FrameLayout>(R.id.room_course).post {
                    courseFragment.applyBoardScale(
                        teacherScale,
                        findViewById<View>(R.id.room_teacher_static).width,
                        findViewById<View>(R.id.room_teacher_static).height
                    )
                }
            } else {
                animateCourseLayout(true)
            }
            isCourseMinimized = true
        } else if (isCourseMinimized) {
            courseFragment.setViewsVisible(false)
            if (isLowEndDevice) {
                findViewById<FrameLayout>(R.id.room_course).post {
                    courseFragment.applyBoardScale(
                        teacherScale,
                        findViewById<View>(R.id.room_teacher_static).width,
                        findViewById<View>(R.id.room_teacher_static).height
                    )
                }
            }
        }
    }

    /**
     * Works only with animations; layout params stay the same. With a 1000 px course root, w is
     * 263 and rawW 737, so imageScale is about 0.357 and boardScale about 2.80. Minimizing (isMax)
     * grows the teacher frame from 1 to 2.80 about its center and moves it by diffX and diffY. The
     * course frame shrinks to 0.357 from its top-left while moving left by w / imageScale, about
     * 737 px.
     */
    private fun animateCourseLayout(isMax: Boolean) {
        val w = findViewById<ConstraintLayout>(R.id.room_course_root).width * 0.263f
        val rawW = findViewById<ConstraintLayout>(R.id.room_course_root).width * 0.737f
        val imageScale = w / rawW
        val boardScale = rawW / w
        val scaleFrom = if (isMax) 1f else boardScale
        val scaleTo = if (isMax) boardScale else 1f
        val scaleAnim = ScaleAnimation(
            scaleFrom, scaleTo,
            scaleFrom, scaleTo,
            teacherRect.width() / 2f,
            teacherRect.height() / 2f
        ).apply {
            duration = animDuration
        }
        // diffX is half the width difference between the course and teacher frames plus w. diffY
        // is the course frame's y plus half the height difference.
        val diffX = (courseRect.width() - teacherRect.width()) / 2f + w
        val diffY = findViewById<FrameLayout>(R.id.room_course).y +
                (courseRect.height() - teacherRect.height()) / 2f
        val transFrom = if (isMax) 0f else diffX
        val transTo = if (isMax) diffX else 0f
        val transFromY = if (isMax) 0f else diffY
        val transToY = if (isMax) diffY else 0f
        val transAnim = TranslateAnimation(transFrom, transTo, transFromY, transToY).apply {
            duration = animDuration
        }
        val imageFrom = if (isMax) 0f else -w / imageScale
        val imageTo = if (isMax) -w / imageScale else 0f
        val imageAnim = TranslateAnimation(imageFrom, imageTo, 0f, 0f).apply {
            duration = animDuration
            fillAfter = true
        }
        // The sets keep their end state only when isMax, so the minimized look persists after the
        // 300 ms. A restore ends at the identity transform, which matches the restored layout.
        AnimationSet(true).apply {
            addAnimation(scaleAnim)
            if (isMax) {
                fillAfter = true
            }
            addAnimation(transAnim)
        }.let { findViewById<FrameLayout>(R.id.room_teacher).startAnimation(it) }
        AnimationSet(true).apply {
            addAnimation(imageAnim)
            ScaleAnimation(
                if (isMax) 1f else imageScale, if (isMax) imageScale else 1f,
                if (isMax) 1f else imageScale, if (isMax) imageScale else 1f,
                0f, 0f
            ).also {
                if (isMax) {
                    it.fillBefore = true
                }
                it.duration = animDuration
                addAnimation(it)
            }
            if (isMax) {
                fillBefore = true
                fillAfter = true
            }
            duration = animDuration
            findViewById<FrameLayout>(R.id.room_course).startAnimation(this)
        }
    }

    /**
     * A switch to portrait starts LandscapeActivity. This activity is not finished.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (newConfig.orientation.toString() + " " + requestedOrientation).print(javaClass.simpleName)
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            startActivity(Intent(this, LandscapeActivity::class.java))
        }
    }

    /**
     * The teacher is paused on KEYCODE_HOME, and the key is still passed to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            teacherFragment.setPaused(true)
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Binds RoomService with the cid and the lesson's videoListUrl, creating the service if
     * needed. onStop undoes the binding.
     */
    override fun onStart() {
        super.onStart()
        val service = Intent(this, RoomService::class.java)
        service.putExtra("cid", courseId)
        service.putExtra("mp4url", lessonSource?.videoListUrl)
        bindService(
            service,
            roomServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Binds with the same extras and the same connection as onStart.
     */
    override fun onRestart() {
        super.onRestart()
        val service = Intent(this, RoomService::class.java)
        service.putExtra("cid", courseId)
        service.putExtra("mp4url", lessonSource?.videoListUrl)
        bindService(
            service,
            roomServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Unbinds the connection used by the bind calls in onStart and onRestart.
     */
    override fun onStop() {
        super.onStop()
        unbindService(roomServiceConnection)
    }

}
