/*
 * Declares the operations a room screen exposes to the code that drives it: reading score, study
 * seconds, elapsed time and whether the device is low end; showing scores, stars, medals, pages,
 * lessons and games; running game scripts and scene recording; and uploading record, scene and
 * course reports.
 */
package com.dratavia.abc.nroom

import android.content.Intent
import com.dratavia.core.Marker
import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.abc.bean.MedalInfo
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.PageInfo
import com.dratavia.abc.bean.pojo.DrataViaLesson

interface NRoomView : Marker {

    fun getScore(): Int

    fun getStudySeconds(): Int

    fun showRoomScore(score: Int)

    fun showGame(ready: Boolean)

    fun showMedals(medals: List<MedalInfo>)

    /**
     * The cache may be null.
     */
    fun showResumeDialog(cache: String?, index: Int)

    /**
     * Only manualScores may be null; every other recording detail is required.
     */
    fun uploadRecordResult(
        wavPath: String,
        score: Float,
        content: String,
        backAnswer: String,
        wxSessionId: String,
        isFacsimile: Boolean,
        isUseABCVoice: Boolean,
        startTime: Long,
        fullMark: Boolean,
        manualScores: String?
    )

    /**
     * When a caller omits sceneIndex it is 1; videoUrl may be null.
     */
    fun setCurrentScene(progressText: String, videoUrl: String?, sceneIndex: Int = 1)

    fun showStarCount(stars: Int)

    fun runGameScript(script: String)

    fun closeGame()

    fun uploadCourseReport(lesson: DrataViaLesson?, startTime: Long)

    fun showLesson(drataViaLesson: DrataViaLesson)

    fun onReplayFinished()

    fun onActionReady(runner: TimelineNodeRunner, action: Action)

    fun showPage(pageInfo: PageInfo?)

    fun onLessonFinished(cid: String)

    fun isLowEnd(): Boolean

    fun getElapsedTime(): Long

    fun broadcastLocally(intent: Intent)

    fun showLessonDetail(drataViaLesson: DrataViaLesson)

    fun onGameReady()

    fun startSceneRecording(scene: Int, cid: String, force: Boolean)

    fun stopSituationTimer()

    fun showWebGame(url: String)

    /**
     * Takes the previous star count and the number added, so the count before and after can both
     * be shown.
     */
    fun showStars(last: Int,added:Int)

    fun hideWebBackButton()


    fun showNewMedals(medals: List<MedalInfo>)

    /**
     * sceneJson may be null, while scene and startTime are always given.
     */
    fun uploadSceneReport(sceneJson: String?, scene: Int,startTime:Long)

    fun hideLoading()




}
