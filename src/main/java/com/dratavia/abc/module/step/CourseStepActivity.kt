/*
 * Shows one lesson's step screen and starts that lesson. The cid from the intent has the form
 * level_unit, and on every resume the activity asks CourseStepViewModel for the lesson.
 * LessonObserver then redraws the node cards, the taotao marker, the title words, the gift, the
 * coin count and the exam entry each time lessonLiveData changes. Card clicks go through
 * clickCallback; starting a lesson runs a permission chain, an optional download-progress gate and
 * a detail request, then opens the cocos or the native course route with requestCode. The route's
 * from and type are written into this activity's intent so onActivityResult and saved state can
 * read them back.
 */
package com.dratavia.abc.module.step

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.buildRouteIntent
import com.dratavia.abc.extensions.checkFreeSpace
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.openWebActivityForResult
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.step.bean.LessonClick
import com.dratavia.abc.module.step.bean.LessonClickType
import com.dratavia.abc.module.step.bean.NodeLesson
import com.dratavia.abc.module.step.bean.StepLesson
import com.dratavia.abc.module.step.cards.GiftNodeView
import com.dratavia.abc.module.step.cards.NormalCard
import com.dratavia.abc.module.step.dialog.StepExperienceDialog
import com.dratavia.abc.utils.PerformanceMonitor
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.annotation.BindPath
import com.dratavia.libdownload.DownloadManager
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.dialog.DialogQueueManager
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.extension.checkCameraPermission
import com.dratavia.module.basic.extension.checkMicPermission
import com.dratavia.module.basic.extension.checkWritePermission
import com.dratavia.module.basic.extension.hasCocosProcess
import com.dratavia.module.basic.extension.isVisible
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.cornerBac
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.showNormalDialog
import com.dratavia.module.basic.extension.showTaotaoDialog
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.basic.view.RoundTextView
import org.json.JSONObject

/**
 * Route path step/step. The caller must supply a cid extra shaped like level_unit (for example
 * "3_12"), because initView splits it on "_" and parses both parts as integers. An optional int
 * level extra overrides the first part.
 */
@BindPath("step/step")
class CourseStepActivity : BaseActivity<CourseStepViewModel>() {
    /**
     * Lesson id from the intent; initView, onResume and the token observer dereference it with !!,
     * so it must be present.
     */
    private var cid: String? = null
    /**
     * Taken from the level extra, or from the cid's first part when the extra is absent (-1). It
     * picks the head config and LessonObserver's animation assets.
     */
    private var level: Int = 0
    /**
     * Second part of the cid, for example 12 for "3_12"; only the gift route uses it.
     */
    private var unit: Int = 1
    /**
     * Stays gray unless the config's headItemTextColor parses. Only title words built after the
     * config arrives get the new color.
     */
    private var headTextColor: Int = Color.GRAY
    /**
     * Set from each StepLesson by LessonObserver and passed to the experience dialog. It is
     * separate from level, which comes from the intent.
     */
    private var currentLevel: Int = 0
    override fun isLightStatusBar(): Boolean = true
    override fun getLayoutId(): Int = R.layout.step_activity_course_step

    override fun isPortrait(): Boolean = false

    override fun createViewModel(): CourseStepViewModel = ViewModelProvider(this).get(CourseStepViewModel::class.java)

    /**
     * Fetches the current lesson's detail under the loading indicator and opens it. needStop true
     * means a download may be running, so the download is stopped and the progress gate below
     * applies. false skips both steps; the suggestion and downloading dialogs pass false when the
     * user chooses to run the lesson anyway.
     */
    private fun loadLesson(needStop: Boolean) {
        // A true result from checkFreeSpace ends the start before any download is touched.
        if (checkFreeSpace()) {
            return
        }
        if (needStop) {
            viewModel.stopDownload()
            // The download state is reported first in every case. If less than half the lesson is
            // downloaded (for example 0.3), the download suggestion is shown and the lesson does
            // not load. At 0.5 or more it loads.
            if (DownloadManager.getInstance().getProgress(viewModel.currentLessonCid).first.toFloat() < 0.5f) {
                showDownloadSuggestion()
                return
            }
        }
        // The load@ label lets the empty-resource branch leave only the loader lambda. Any throw
        // inside it, including from the network call, lands in the catch and is shown as a toast.
        showTaotaoLoading(loader = load@{
            try {
                val result = StepApiClient.api.getLessonDetail(viewModel.currentLessonCid)
                when (result.code) {
                    200 -> {
                        // The lesson object is serialized through Gson so its fields can be read
                        // by name and the whole lesson can be passed on as one JSON string.
                        val obj = JSONObject(AppSession.getGson().toJson(result.lesson))
                        val resourceUrl = obj.optString("resourceUrl")
                        // An empty or missing resourceUrl shows an error dialog and opens nothing.
                        if (resourceUrl.isNullOrEmpty()) {
                            showTaotaoDialog("学习内容资源不存在!")
                            return@load
                        }
                        val course = obj.toString()
                        // Only coursewareType "cocos" takes the cocos route; every other value,
                        // including a missing one, opens the native course route.
                        if (obj.optString("coursewareType") == "cocos") {
                            // The second value from getMemoryInfo is compared as a float. A value
                            // below 1 or above 599 (for example 0.5 or 800) opens the course at
                            // once. A value in between (for example 300) first shows the
                            // msg_close_other dialog, and only its confirm button opens the
                            // course.
                            val storage = PerformanceMonitor.getMemoryInfo().second.toFloat()
                            if (storage < 1 || storage > 599) {
                                openCocosCourse(result.from, course)
                            } else {
                                showNormalDialog(
                                    getString(R.string.msg_close_other),
                                    "去学习",
                                    "提示"
                                ) {
                                    openCocosCourse(result.from, course)
                                }
                            }
                        } else {
                            // These extras go into this activity's own intent, not the started
                            // one, so onActivityResult can branch on from and type once the course
                            // returns.
                            intent.putExtra("from", result.from)
                            intent.putExtra("type", "native")
                            startActivityForResult(
                                buildRouteIntent(
                                    "app/course",
                                    "course" to course
                                ), requestCode
                            )
                        }
                    }
                    // For code 466 only msgType "toast" or "popup" is shown; other types are
                    // ignored. Codes other than 200, 466 and 499 do nothing.
                    466 -> when (result.msgType) {
                        "toast" -> result.msg?.let { it.toast() }
                        "popup" -> showNormalDialog(result.msg ?: "", "知道了")
                        else -> {}
                    }
                    // Opens login with an empty callback, so the lesson is not retried after
                    // login.
                    499 -> openLogin { }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                toast(e.chinese())
            }
        })
    }

    /**
     * Runs the permission chain: write, then microphone, then camera only when
     * BasicState.openCamera is set. loadLesson runs only from the innermost callback.
     */
    private fun showStartConfirm(needStop: Boolean) {
        checkWritePermission {
            checkMicPermission {
                if (BasicState.openCamera) {
                    checkCameraPermission {
                        loadLesson(needStop)
                    }
                } else {
                    loadLesson(needStop)
                }
            }
        }
    }

    /**
     * download_cids holds a JSON array of downloaded cids. A null parse result counts as an empty
     * array, so the broadcast is sent whenever the current cid is not listed.
     */
    private fun ensureCourseDownloaded() {
        val downloadArray: Array<String>? =
            AppSession.getGson().fromJson(PreferenceHelper.getString("download_cids"), Array<String>::class.java)
        if (!(downloadArray ?: arrayOf()).contains(viewModel.currentLessonCid)) {
            sendLocalBroadcast("com.dratavia.abc.huawei.download.cid")
        }
    }

    private fun saveStudyTime(courseType: String, startTime: Long) {
        viewModel.saveStudyTime(courseType, startTime)
    }

    /**
     * Copies from and type back from saved state into the intent. On a first launch
     * savedInstanceState is null, so both extras are set to null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.putExtra("from", savedInstanceState?.getString("from"))
        intent.putExtra("type", savedInstanceState?.getString("type"))
    }

    /**
     * Keeps from and type across recreation so onActivityResult can still read them after the
     * activity is rebuilt.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("from", intent.getStringExtra("from"))
        outState.putString("type", intent.getStringExtra("type"))
    }

    /**
     * Loading dialog shown while the cocos route starts. onRestart and the incocos broadcast
     * dismiss it and clear the field.
     */
    private var pendingDialog: BaseDialog<*>? = null
    private fun openCocosCourse(from: String?, course: String) {
        // While a cocos process exists, only a toast is shown and the intent is left unchanged.
        if (hasCocosProcess()) {
            "正在清理内存，请稍后再试...".toast()
            return
        }
        intent.putExtra("from", from)
        intent.putExtra("type", "cocos")
        // The route to "app/cocos" is started once the loading dialog shows; the dialog closes by
        // itself after 20000 ms. It is kept so onRestart and the incocos broadcast can dismiss it.
        pendingDialog = showTaotaoLoading("正在进入", delay = 20000L, onShown = {
            val url = EventTracker.baseUrl + "/course_v2/course/lesson/lesson?cid=${viewModel.currentLessonCid}"
            startActivityForResult(
                buildRouteIntent(
                    "app/cocos",
                    "course" to course,
                    "testIndex" to AppSession.getMode(),
                    "course_url" to url
                ), requestCode
            )
        })
    }

    /**
     * Both course routes are started with this code, and onActivityResult reacts only to results
     * that carry it.
     */
    private val requestCode = 0x378
    /**
     * A result that is not OK only checks whether the cid was downloaded. On OK, a missing type,
     * fastForward equal to 1, or from equal to "web" skips saving. Otherwise the study time is
     * saved; for example type "cocos" with startTime 1000 calls saveStudyTime("cocos", 1000).
     * Every path for this request code ends with exactly one viewModel.release().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            if (resultCode != RESULT_OK) {
                ensureCourseDownloaded()
            } else {
                val from = intent.getStringExtra("from")
                val courseType = intent.getStringExtra("type")
                "onActivityResult $courseType $from".print("stepdebug")
                if (courseType == null) {
                    viewModel.release()
                    return
                }
                if (data?.getIntExtra("fastForward", 0) == 1) {
                    viewModel.release()
                    return
                }
                // A missing data intent or startTime extra gives 0.
                val startTime = data?.getLongExtra("startTime", 0) ?: 0L
                if ("web" == from) {
                    viewModel.release()
                    return
                }
                saveStudyTime(courseType, startTime)
            }
            viewModel.release()
        }
    }

    /**
     * Coming back to this screen releases the view model and closes any pending cocos loading
     * dialog.
     */
    override fun onRestart() {
        super.onRestart()
        viewModel.release()
        pendingDialog?.dismiss()
        pendingDialog = null
    }

    /**
     * Queued under the tag advice_download. Running the course calls showStartConfirm(false),
     * which skips the progress gate. Downloading calls startDownload(true), which keeps the
     * network-type check.
     */
    private fun showDownloadSuggestion() {
        sendMTAEvent("suggestion_dwonload_show")
        dialogQueue.enqueue(
            DrataviaDialog.Builder<Unit>(R.layout.step_dialog_advice_download)
                .setInitView { _, dialog ->
                    dialog.requireView().findViewById<TextView>(R.id.stepAdviceToCourse).onClick {
                        sendMTAEvent("suggestion_run_course")
                        showStartConfirm(false)
                        dialog.dismiss()
                    }
                    dialog.requireView().findViewById<TextView>(R.id.stepAdviceToDownload).setOnClickListener {
                        sendMTAEvent("suggestion_course_download")
                        startDownload(true)
                        dialog.dismiss()
                    }
                }.build(), "advice_download"
        )
    }

    /**
     * checkWifi decides whether a non-wifi connection asks the user first.
     */
    private fun startDownload(checkWifi: Boolean) {
        if (AppSession.getNetworkType().isEmpty()) {
            showNormalDialog("网络已中断，请连接网络后再试", "确定")
            return
        }
        // An empty networkType ends with the offline message. Any value other than "wifi" asks
        // before downloading, but only while checkWifi is set.
        if (AppSession.getNetworkType() != "wifi" && checkWifi) {
            sendMTAEvent("wwan_show")
            showNormalDialog(
                "当前为数据网络，下载需使用流量，目前已暂停下载，是否继续？",
                "继续下载", "数据流量提醒", "取消",
                {
                    sendMTAEvent("wwan_cancel")
                }) {
                sendMTAEvent("wwan_continue_dwonload")
                // The recursive call passes false, so a second pass skips the prompt and reaches
                // the downloading dialog.
                startDownload(checkWifi = false)
            }
            return
        }
        sendMTAEvent("course_download_show")
        // A callback value of 0 runs the lesson without the progress gate; any other value counts
        // as cancel.
        dialogQueue.enqueue(StepDownloadingDialog().setCallBack {
            if (it == 0) {
                sendMTAEvent("course_download_run_course")
                showStartConfirm(false)
            } else {
                sendMTAEvent("course_download_cancel")
            }
        }.withData(viewModel.currentLessonCid))
    }

    /**
     * Shared by all six node cards and the gift view, so every lesson-node click is routed from
     * here.
     */
    private val clickCallback: (data: LessonClick) -> Unit = {
        when (it.type) {
            LessonClickType.WEB -> {
                // webType is passed as the jsonName option. A progress result code of 18007 starts
                // the lesson through the needStop=true path.
                this@CourseStepActivity.openWebActivityForResult(it.url, it.landscape, options = Bundle().apply { putString("jsonName", it.webType) })
                    .setOnProgress { _, resultCode ->
                        if (resultCode == 18007) {
                            showStartConfirm(needStop = true)
                        }
                    }
            }
            LessonClickType.Experience -> {
                // Experience clicks must carry a NodeLesson; the cast throws for any other node
                // type.
                val node = (it.node as NodeLesson)
                // The time difference is passed on in milliseconds.
                val remainingTimeMillis = node.lessonStartTime - node.lessonSystime
                // For example, lessonStartTime 10000 and lessonSystime 4000 give 6000 ms
                // remaining. The dialog gets currentLevel from the latest lesson, not the intent
                // level.
                StepExperienceDialog()
                    .setRemainingMillis(remainingTimeMillis)
                    .withData(StepExperienceDialog.ExperienceInfo(currentLevel, node.lessonAppointmentURL))
                    .showSafely(supportFragmentManager)
            }
            LessonClickType.COURSE -> {
                showStartConfirm(needStop = true)
            }
            LessonClickType.DIALOG_GIFT -> {
                // The event name depends on pad or phone. The gift route then gets level, unit and
                // isFromPath.
                sendMTAEvent(if (AppSession.isPad()) "step_pad" else "step_phone", "step_gift" to "step_gift")
                startRouteActivity("gift/gift", "level" to level, "unit" to unit,"isFromPath" to true)
            }
            else -> {}
        }
    }

    override fun initView() {
        cid = intent.getStringExtra("cid")
        level = intent.getIntExtra("level", -1)
        sendLocalBroadcast("com.dratavia.abc.huawei.lesson.card", "cid" to cid)
        // For "3_12", cidArray[0] is "3" and cidArray[1] is "12". A cid without "_" makes
        // cidArray[1] throw.
        val cidArray = cid!!.split("_")
        if (level == -1) {
            level = cidArray[0].toInt()
        }
        unit = cidArray[1].toInt()
        findViewById<ImageView>(R.id.stepBack).setOnClickListener {
            sendMTAEvent(if (AppSession.isPad()) "step_pad" else "step_phone", "step_back" to "step_back")
            finish()
        }
        findViewById<View>(R.id.stepDownloadClickView).setOnClickListener {
            if (checkFreeSpace()) {
                return@setOnClickListener
            }
            startDownload(checkWifi = true)
        }
        // Uses the levelConfig whose level matches, or else the last one. With an empty list
        // config is null and nothing on the page is restyled.
        BasicState.majorResources.observe(this) {
            val config = it.courseDetailPage.levelConfigs.find { it.level == level } ?: it.courseDetailPage.levelConfigs.lastOrNull()
            config?.apply {
                if (!backgroundColor.isNullOrEmpty()) {
                    // parseColor throws on a malformed color; runCatching drops it and keeps the
                    // previous background.
                    runCatching {
                        findViewById<ImageView>(R.id.stepBac).setBackgroundColor(Color.parseColor(backgroundColor))
                    }
                }
                findViewById<ImageView>(R.id.stepBac).loadNormal(backgroundImage)
                findViewById<ImageView>(R.id.stepBack).loadNormal(backIcon)
                val headCutSize = dimen(R.dimen.pt_20)
                findViewById<View>(R.id.stepTitleBac).apply {
                    cornerBac(headBackgroundColor, 0f, 0f, headCutSize, headCutSize)
                }
                runCatching {
                    // A failed parse leaves headTextColor as it was. Words already shown keep
                    // their color until LessonObserver rebuilds them.
                    headTextColor = Color.parseColor(headItemTextColor)
                }
            }
        }
        viewModel.dialogLiveData.observe(this) {
            dialogQueue.enqueue(it)
        }
        // This order matters: LessonObserver picks the taotao card by taotaoLocation among the
        // cards of this array that are visible.
        val nodeCards = arrayOf<NormalCard>(
            findViewById(R.id.stepCardSummary),
            findViewById(R.id.stepCardLook),
            findViewById(R.id.stepCardRead),
            findViewById(R.id.stepCardLesson),
            findViewById(R.id.stepCardHomework),
            findViewById(R.id.stepCardReport),
        )
        nodeCards.forEach {
            it.clickCallback = clickCallback
        }
        findViewById<GiftNodeView>(R.id.stepGift).setClickCallback(clickCallback)
        // Gift dialogs are queued on dialogQueue like the view-model dialogs.
        findViewById<GiftNodeView>(R.id.stepGift).giftDialog = {
            dialogQueue.enqueue(it)
        }
        val taotaoSelectedIndexSize = dimenInt(R.dimen.pt_26)
        val taotaoUnSelectedIndexSize = dimenInt(R.dimen.pt_15)
        // pt_26 and pt_15 are the pad margins for the selected and the other cards; 5 and 3 cap
        // the taotao and level animation indexes.
        viewModel.lessonLiveData.observe(this, LessonObserver(this, nodeCards, taotaoSelectedIndexSize, taotaoUnSelectedIndexSize, 5, 3))
        // The download group stays visible until progress is exactly 1f.
        viewModel.progressLiveData.observe(this) { progress ->
            findViewById<Group>(R.id.stepDownloadGroup).VISIBLE_OR_GONE(progress != 1f)
        }
        AppSession.getTokenLiveData().observe(this@CourseStepActivity) {
            viewModel.onTokenChanged(window.decorView.rootView, cid!!)
        }
        // When the lesson card's cut-down finishes, the view model is released.
        findViewById<NormalCard>(R.id.stepCardLesson).cutDownCallback = {
            viewModel.release()
        }
    }

    /**
     * The lesson is requested on every resume, so returning from a course or the web page reloads
     * the node states. cid is read again when it is still empty.
     */
    override fun onResume() {
        super.onResume()
        if (cid.isNullOrEmpty()) {
            cid = intent.getStringExtra("cid")
        }
        viewModel.requestLesson(cid!!)
    }

    /**
     * The view model is attached on each start, before onResume requests the lesson.
     */
    override fun onStart() {
        super.onStart()
        viewModel.attach(this@CourseStepActivity)
    }

    override fun getReceiverActions(): Array<String>? = arrayOf("com.dratavia.module.basic.iam.incocos")

    /**
     * The incocos action closes the cocos loading dialog once that broadcast arrives.
     */
    override fun onReceiveIntent(intent: Intent?) {
        super.onReceiveIntent(intent)
        if ("com.dratavia.module.basic.iam.incocos" == intent?.action) {
            pendingDialog?.dismiss()
            pendingDialog = null
        }
    }

    private class LessonObserver(
        private val activity: CourseStepActivity,
        private val cards: Array<NormalCard>,
        private val selectedMargin: Int,
        private val normalMargin: Int,
        private val taotaoMaxIndex: Int,
        private val levelLimit: Int,
    ) : Observer<StepLesson> {
        /**
         * Assigns each node to its card first, because card visibility decides which card the
         * taotao marker selects.
         */
        override fun onChanged(lesson: StepLesson) {
            activity.currentLevel = lesson.level
            activity.findViewById<NormalCard>(R.id.stepCardLook).look = lesson.lessonNode.nodeLook
            activity.findViewById<NormalCard>(R.id.stepCardRead).read = lesson.lessonNode.nodeRead
            activity.findViewById<NormalCard>(R.id.stepCardLesson).lesson = lesson.lessonNode.nodeLesson
            activity.findViewById<NormalCard>(R.id.stepCardHomework).homeWork = lesson.lessonNode.nodeHomework
            activity.findViewById<NormalCard>(R.id.stepCardReport).report = lesson.lessonNode.nodeReport
            activity.findViewById<NormalCard>(R.id.stepCardSummary).summary = lesson.lessonNode.nodeSummary
            // Among the visible cards, location 0 picks the first card, a location above the count
            // picks the last, and any other location picks the one at location minus one. For
            // example, with 4 visible cards, 2 gives the second card and 7 gives the fourth. At
            // least one card must be visible, because first and last throw on an empty list.
            val nextCard = cards.filter { it.isVisible() }.let { cards ->
                if (lesson.taotaoLocation == 0) {
                    cards.first()
                } else {
                    if (lesson.taotaoLocation > cards.size) {
                        cards.last()
                    } else {
                        cards[lesson.taotaoLocation - 1]
                    }
                }
            }
            // Cloning the current layout keeps all other constraints; only the taotao, stepCardBac
            // and card scale or margin constraints are replaced before applyTo.
            ConstraintSet().apply {
                clone(activity.findViewById<ConstraintLayout>(R.id.stepContent))
                connect(activity.findViewById<LottieAnimationView>(R.id.stepTaotao).id, START, nextCard.id, START)
                connect(activity.findViewById<LottieAnimationView>(R.id.stepTaotao).id, END, nextCard.id, END)
                // On pad the taotao is pinned to the parent's bottom; on phone it sits under the
                // selected card.
                if (AppSession.isPad()) {
                    connect(activity.findViewById<LottieAnimationView>(R.id.stepTaotao).id, BOTTOM, PARENT_ID, BOTTOM)
                } else {
                    connect(activity.findViewById<LottieAnimationView>(R.id.stepTaotao).id, TOP, nextCard.id, BOTTOM)
                }
                connect(activity.findViewById<LottieAnimationView>(R.id.stepCardBac).id, START, nextCard.id, START)
                connect(activity.findViewById<LottieAnimationView>(R.id.stepCardBac).id, END, nextCard.id, END)
                connect(activity.findViewById<LottieAnimationView>(R.id.stepCardBac).id, TOP, nextCard.id, TOP)
                connect(activity.findViewById<LottieAnimationView>(R.id.stepCardBac).id, BOTTOM, nextCard.id, BOTTOM)
                // The selected card is scaled to 1.12 and the others reset to 1. The selected and
                // normal margins are applied only on pad.
                cards.forEach { card ->
                    if (AppSession.isPad()) {
                        setMargin(card.id, START, if (card == nextCard) selectedMargin else normalMargin)
                        setMargin(card.id, END, if (card == nextCard) selectedMargin else normalMargin)
                    }
                    setScaleX(card.id, if (card == nextCard) 1.12f else 1f)
                    setScaleY(card.id, if (card == nextCard) 1.12f else 1f)
                }
            }.applyTo(activity.findViewById<ConstraintLayout>(R.id.stepContent))
            activity.findViewById<LottieAnimationView>(R.id.stepTaotao).VISIBLE()
            activity.findViewById<LottieAnimationView>(R.id.stepCardBac).VISIBLE()
            // Assets are set only while stepCardBac is not animating, so repeat emissions during
            // playback keep the current animations.
            if (!activity.findViewById<LottieAnimationView>(R.id.stepCardBac).isAnimating()) {
                // Level 2004 uses a static image instead of a taotao animation, with extra top
                // padding on phone.
                if (activity.level == 2004) {
                    activity.findViewById<LottieAnimationView>(R.id.stepTaotao).setImageResource(R.drawable.step_taotao_2004)
                    if (!AppSession.isPad()) {
                        activity.findViewById<LottieAnimationView>(R.id.stepTaotao).setPadding(
                            0,
                            activity.dimenInt(R.dimen.pt_10), 0, 0
                        )
                    }
                } else {
                    activity.findViewById<LottieAnimationView>(R.id.stepTaotao).setAnimation(
                        "schedule/taotao_${if (activity.level < taotaoMaxIndex) activity.level else taotaoMaxIndex - 1}.json"
                    )
                }
                activity.findViewById<LottieAnimationView>(R.id.stepCardBac).apply {
                    // With levelLimit 3, level 1 uses level_1 and level 5 is capped to level_2 for
                    // both images and data.
                    imageAssetsFolder = "schedule/level_${if (activity.level < levelLimit) activity.level else levelLimit - 1}/images"
                    setAnimation("schedule/level_${if (activity.level < levelLimit) activity.level else levelLimit - 1}/data.json")
                }
            }

            activity.findViewById<TextView>(R.id.stepTitleName).text = lesson.lessonTitle
            activity.findViewById<HorizontalScrollView>(R.id.stepTitleWords).VISIBLE_OR_GONE(lesson.lessonContent.isNotEmpty())
            activity.findViewById<TextView>(R.id.stepTitleTip).VISIBLE_OR_GONE(lesson.lessonContent.isNotEmpty())
            val padding = activity.dimenInt(R.dimen.pt_9)
            val margin = activity.dimenInt(R.dimen.pt_5)
            // The old words are removed before rebuilding, so repeat emissions do not duplicate
            // them.
            activity.findViewById<LinearLayout>(R.id.stepTitleWordsLL).removeAllViews()
            lesson.lessonContent.forEach {
                val word = TextView(activity.findViewById<LinearLayout>(R.id.stepTitleWordsLL).context).apply {
                    layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT).apply {
                        // Each word gets a start margin, doubled on pad.
                        setMargins(if (AppSession.isPad()) margin * 2 else margin, 0, 0, 0)
                    }
                    text = it
                    setTextColor(activity.headTextColor)
                    gravity = Gravity.CENTER
                    // Only levels below 2004 give the words a white rounded background.
                    if (activity.level < 2004) {
                        roundBac("#ffffff")
                    }
                    setPadding(padding, 0, padding, 0)
                }
                activity.findViewById<LinearLayout>(R.id.stepTitleWordsLL).addView(word)
            }
            activity.findViewById<GiftNodeView>(R.id.stepGift).cid = lesson.lessonCid
            activity.findViewById<GiftNodeView>(R.id.stepGift).node = lesson.lessonNode.nodeGift
            activity.findViewById<RoundTextView>(R.id.stepCoin).text = lesson.lessonNode.integral.toString()
            val ketExam = lesson.lessonNode.nodeKetExam
            // The exam group is shown only when nodeKetExam is present. Its click listener is set
            // again on each emission with the latest exam.
            activity.findViewById<Group>(R.id.stepExamGroup).VISIBLE_OR_GONE(ketExam != null)
            ketExam?.let {
                activity.findViewById<ImageView>(R.id.stepExamIv).loadNormal(it.imgUrl)
                activity.findViewById<RoundTextView>(R.id.stepExam).text = it.ketExamName
                activity.findViewById<RoundTextView>(R.id.stepExam).onClick {
                    activity.openWebActivity(ketExam.ketExamUrl, ketExam.ketExamLandscape)
                }
            }
        }
    }

    /**
     * Created with the activity. It receives the suggestion, downloading, gift and view-model
     * dialogs.
     */
    private val dialogQueue =DialogQueueManager(this)
}
