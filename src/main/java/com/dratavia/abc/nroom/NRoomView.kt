package com.dratavia.abc.nroom

import android.content.Intent
import com.dratavia.core.Marker
import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.abc.bean.MedalInfo
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.PageInfo
import com.dratavia.abc.bean.pojo.DrataViaLesson

/**
 * Contract the room screen implements; it extends Marker, so any implementation can be passed
 * wherever a Marker is expected.
 */
interface NRoomView : Marker {

    fun getScore(): Int

    fun getSceneIndex(): Int

    fun setLives(lives: Int)

    fun setMuted(muted: Boolean)

    fun showMedals(medals: List<MedalInfo>)

    /**
     * The notice may be null.
     */
    fun showNotice(notice: String?, time: Int)

    fun showRecordResult(
        url: String,
        progress: Float,
        text: String,
        filterText: String,
        newRecord: String,
        check: Boolean,
        amazing: Boolean,
        turnScore: Long,
        dynamic: Boolean,
        scoreFeedback: String?
    )

    /**
     * When a caller omits dynamic it is 1; sceneScore may be null.
     */
    fun setCurrentScene(sceneName: String, sceneScore: String?, dynamic: Int = 1)

    fun showStarCount(stars: Int)

    fun playAudio(url: String)

    fun pausePlayback()

    /**
     * Unlike showLesson and showLessonDetail, this accepts a null lesson.
     */
    fun showLessonAt(lesson: DrataViaLesson?, showStars: Long)

    fun showLesson(drataViaLesson: DrataViaLesson)

    fun startRecording()

    fun onActionReady(runner: TimelineNodeRunner, action: Action)

    fun showPage(pageInfo: PageInfo?)

    fun showError(message: String)

    fun isPlaying(): Boolean

    fun getElapsedTime(): Long

    fun launch(intent: Intent)

    fun showLessonDetail(drataViaLesson: DrataViaLesson)

    fun resetScene()

    fun showTip(micro: Int, lessonText: String, bitIsShow: Boolean)

    fun showRecord()

    fun showMessage(message: String)

    fun showStars(last: Int,added:Int)

    fun showExit()


    fun showNewMedals(listOf: List<MedalInfo>)

    fun showCelebration(text: String?, bgRes: Int,duration:Long)

    fun hideLoading()




}
