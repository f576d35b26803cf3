/*
 * Drives a course step screen: it loads the current lesson, polls its download progress and turns
 * server replies into dialogs for the view to show. onTokenChanged stores the cid and runs
 * loadStep, which requests the lesson by currentLessonCid and starts polling into progressLiveData
 * when the lesson is unlocked. Report, ability and popup requests each end by placing dialogs in
 * dialogLiveData. Every request treats code 200 as success, 499 as a lost session and any other
 * code as a BasicException with the server message or a fixed fallback.
 */
package com.dratavia.abc.module.step

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.downloadOnly
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.step.bean.CourseReport
import com.dratavia.abc.module.step.bean.StepLesson
import com.dratavia.abc.module.step.dialog.StepAbilityDialog
import com.dratavia.abc.module.step.view.StepMedalImages
import com.dratavia.libdownload.DownloadManager
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.formatTimestamp
import com.dratavia.module.basic.extension.launch
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.basic.extension.showPopUp
import com.dratavia.module.basic.view.BasicStarView
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class CourseStepViewModel : BaseViewModel() {

    val lessonLiveData = MutableLiveData<StepLesson>()
    /**
     * Resolves to the loaded lesson's cid, or to the cid from onTokenChanged until a lesson has
     * been delivered; since loadStep uses postValue, this can still return the old cid briefly
     * after a new lesson arrives.
     */
    val currentLessonCid
        get() = lessonLiveData.value?.lessonCid ?: cid

    val progressLiveData = MutableLiveData<Float>()
    /**
     * One channel for every dialog the screen shows: the study report, each ability certificate
     * and each popup from requestLesson.
     */
    val dialogLiveData = MutableLiveData<BaseDialog<*>>()
    /**
     * Handle of the progress poll, read by startPolling to cancel an earlier poll and by the poll
     * itself to stop.
     */
    private var job: Job? = null

    private var cid = ""
    /**
     * Must run before anything reads currentLessonCid, since this cid is the fallback until a
     * lesson is loaded; failures inside the loading call go to ErrorLogger.
     */
    fun onTokenChanged(root: View?, cid: String) {
        this.cid = cid
        root?.netLoading(ErrorLogger) {
            loadStep()
        }
    }

    private suspend fun loadStep() {
        // Level configs are fetched only while majorResources is still empty, and in their own
        // launch block, so the lesson request below does not wait on them.
        if (BasicState.majorResources.value == null) {
            launch {
                val result = EventTracker.basicApiService.getLevelConfigs()
                when  {
                    result.code == 200 -> {
                        BasicState.majorResources.postValue(result.data)
                    }
                    // 499 marks an expired session; the logout and the reset of currentIndex to 0
                    // run only while still logged in, and the same branch repeats in every request
                    // below.
                    result.code == 499 -> {
                        if (AppSession.isLogin()){
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }

                    else -> {
                        throw BasicException(result.msg ?: "服务器异常")
                    }
                }
            }
        }
        val result = StepApiClient.api.getCoursePathLesson(currentLessonCid)
        when  {
            result.code == 200 -> {
                result.data?.let {
                    // Polling starts only for unlocked lessons, and before the lesson is posted,
                    // so a locked lesson gets no progress updates from this load.
                    if (!(it.lessonNode.nodeLesson.lessonLocked)) {
                        startPolling()
                    }
                    lessonLiveData.postValue(it)

                }
            }
            result.code == 499 -> {
                if (AppSession.isLogin()){
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
            }

            else -> {
                throw BasicException(result.msg ?: "服务器异常")
            }
        }
    }

    /**
     * Reloads the lesson 200 ms after being called, toasting any failure instead of passing it to
     * ErrorLogger.
     */
    override fun release() {
        launch(onFailure = {it.toast() }) {
            delay(200)
            loadStep()
        }
    }

    // Polls the lesson's download progress; the job cancels itself once the download is complete.
    private fun startPolling() {
        job?.cancel()
        job = launch {
            while (isActive) {
                DownloadManager.getInstance().getProgress(currentLessonCid).let {
                    progressLiveData.postValue(it.first)
                    // Only an exact 1f ends the loop; for example readings of 0.4 and then 1f are
                    // both posted, 5000 ms apart, and the second one stops the loop.
                    if (it.first == 1f) {
                        job?.cancelAndJoin()
                    }
                    delay(5000)
                }
            }
        }
    }

    /**
     * Queries the current lesson's download status and reports it to the monitoring service as a
     * show_download_dialog event.
     */
    fun stopDownload() {
        val cid = lessonLiveData.value?.lessonCid ?: currentLessonCid
        launch {
            // The casts below expect cid, total count, loaded count, start time and last time in
            // that order as String, Int, Int, Long, Long; any other shape throws
            // ClassCastException inside the launch.
            val q = DownloadManager.getInstance().queryCourseStatus(cid)
            val param = JsonObject()
            param.addProperty("cid", q[0] as String)
            param.addProperty("totalCount", q[1] as Int)
            param.addProperty("loadedCount", q[2] as Int)
            param.addProperty("startTime", (q[3] as Long).formatTimestamp())
            param.addProperty("lastTime", (q[4] as Long).formatTimestamp())
            EventTracker.basicApiService.pbMonitor("show_download_dialog",
                productID = "", cid = cid, body = param)
        }
    }

    /**
     * Waits 300 ms, then submits the study time of the given type for the current lesson and turns
     * the returned CourseReport into a report dialog.
     */
    fun saveStudyTime(type: String, time: Long) {
        launch {
            delay(300)
            val result = StepApiClient.api.getEncourageReport(currentLessonCid, type, time)
            when  {
                result.code == 200 -> {
                    result.data?.let {
                        // Counts get a fixed suffix, knowledgeRatio gets a percent sign and
                        // integrals is shown bare; the back button only dismisses.
                        dialogLiveData.postValue(DrataviaDialog.Builder<CourseReport>(R.layout.step_daialog_report)
                            .setInitView { data, dialog ->
                                data?.let {
                                    dialog.view!!.findViewById<BasicStarView>(R.id.stepReportStar)
                                        .setStars(it.starNum)
                                    dialog.view!!.findViewById<TextView>(R.id.stepReportInteract)
                                        .text = "${it.totalNum}次"
                                    dialog.view!!.findViewById<TextView>(R.id.stepReportExpress)
                                        .text = "${it.speechNum}次"
                                    dialog.view!!.findViewById<TextView>(R.id.stepReportAnswer)
                                        .text = "${it.screenNum}次"
                                    dialog.view!!.findViewById<TextView>(R.id.stepReportPass)
                                        .text = "${it.knowledgeRatio}%"
                                    dialog.view!!.findViewById<TextView>(R.id.stepReportCoins)
                                        .text = "${it.integrals}"
                                    dialog.view!!.findViewById<StepMedalImages>(R.id.stepReportMedal)
                                        .images = it.medalIds
                                }
                                dialog.view!!.findViewById<ImageView>(R.id.stepDialogReportBack)
                                    .setOnClickListener {
                                        dialog.dismiss()
                                    }
                                dialog.view!!.findViewById<ImageView>(R.id.stepDialogReportPractice)
                                    .VISIBLE_OR_GONE(lessonLiveData.value?.lessonNode?.nodeHomework?.homeworkURL != null)
                                dialog.view!!.findViewById<ImageView>(R.id.stepDialogReportPractice)
                                    .setOnClickListener {
                                        lessonLiveData.value?.lessonNode?.nodeHomework?.let{homework->
                                            dialog.context?.openWebActivity(
                                                homework.homeworkURL,
                                                homework.homeworkLandscape)
                                        }
                                        dialog.dismiss()
                                    }

                            }.setData(it)
                            .build())
                    }
                }
                result.code == 499 -> {
                    if (AppSession.isLogin()){
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> {
                    throw BasicException(result.msg ?: "服务器异常")
                }
            }
        }
    }

    /**
     * Fetches ability encouragements and downloads each certificate image; every certificate whose
     * download yields a file gets its local path stored in imagePath and its own
     * StepAbilityDialog, while failed downloads are skipped silently.
     */
    fun attach(context: Context) {
        launch {
            delay(300)
            val result = StepApiClient.api.getEncourageAbilities()
            when  {
                result.code == 200 -> {
                    result.data?.abilityEncourages?.let { infoList ->
                        infoList.forEach { abilityInfo ->
                            context.downloadOnly(abilityInfo.certificateUrl) {
                                it?.absolutePath?.let {
                                    abilityInfo.imagePath = it
                                    launch {
                                        // Set from a new launch block with setValue, so, as in
                                        // requestLesson, each certificate dialog is delivered on
                                        // its own instead of being merged with the others.
                                        dialogLiveData.value = StepAbilityDialog().withData(abilityInfo)
                                    }
                                }
                            }
                        }
                    }
                }
                result.code == 499 -> {
                    if (AppSession.isLogin()){
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> {
                    throw BasicException(result.msg ?: "服务器异常")
                }
            }
        }
    }

    fun requestLesson(cid: String) {
        launch {
            // Asks for popups of the courseProcedure type for this cid; an empty or null list
            // shows nothing.
            val result = EventTracker.basicApiService.appDialog("courseProcedure", 1, AppSession.getExistFlag(), cid)
            when  {
                result.code == 200 -> {
                    // Uses setValue (this runs on the main thread), not postValue, so each popup
                    // reaches active observers instead of being merged with the others.
                    result.data?.takeIf { it.isNotEmpty() }?.forEach {
                        it.showPopUp()?.let { popUp ->
                            dialogLiveData.value = popUp
                        }
                    }
                }
                result.code == 499 -> {
                    if (AppSession.isLogin()){
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> {
                    throw BasicException(result.msg ?: "服务器异常")
                }
            }
        }
    }

}
