/*
 * Plays a lesson's scenes one after another on a dedicated HandlerThread. seekToScene cancels
 * pending work, bumps a generation counter and posts a play message. playCurrentScene then builds
 * a LinkScheduler for that scene's timeline. Its callbacks post delayed action messages and
 * advance to the next scene, or post a reset after the last one. Every message and callback
 * carries the generation, so work left over from an earlier seek is dropped.
 */
package com.dratavia.abc.action

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.orhanobut.logger.Logger
import com.dratavia.abc.bean.AE
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.DrataViaLesson

class CourseEngine(
    name: String,
    drataViaLesson: DrataViaLesson,
    listener: Listener?,
    jsonPath: String = "",
    private val startMode: Int = 0,
    private var onFinishedCallback: (() -> Unit)? = null
) : Handler.Callback {

    companion object {
        private const val MSG_PLAY_CURRENT_SCENE = 0
        private const val MSG_ACTION_ENGINE = 1
        private const val MSG_TIMELINE_RESET = 2
    }

    private val lessonName = name
    private val lesson = drataViaLesson
    var listener = listener
        private set
    private var jsonPath = jsonPath

    /**
     * Every message is handled on this thread's looper, so the scene index changes only there.
     */
    private val handlerThread = HandlerThread("com.dratavia.abc.$lessonName")
    private val sceneCount = lesson.sceneList.size
    private var handler: Handler? = null

    var currentSceneIndex: Int = 0

    /**
     * Stamped into callbacks and into arg1 of action messages; any mismatch marks them as stale.
     */
    @Volatile
    private var sceneGeneration = 0

    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper, this)
    }

    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            MSG_PLAY_CURRENT_SCENE -> {
                playCurrentScene()
                // Progress is one-based: at index 0 of three scenes, listeners get 1 and 3.
                listener?.onProgress(currentSceneIndex + 1, sceneCount)
            }
            MSG_ACTION_ENGINE -> {
                // Drops an action that was scheduled before the latest seekToScene.
                if (msg.arg1 != sceneGeneration) return true
                val ae = msg?.obj as AE
                ae.action.detail.fatherID = lessonName
                listener?.onActionReady(ae.actionEngine, ae.action)
            }
            MSG_TIMELINE_RESET -> {
                onFinishedCallback?.invoke()
                // The finish callback left the index at sceneCount (for example 3 with three
                // scenes), so stepping back to 2 keeps resetLinks inside sceneList. A scene that
                // failed to start did not advance the index, so it never drops below 0.
                if (currentSceneIndex > 0) currentSceneIndex--
                resetLinks()
                // 讲课是莫得 engine 外的保持常驻状态
                if (lessonName != "course") {
                    release()
                }
            }
        }
        return true
    }

    /**
     * Also cancels a pending reset. The index is not range-checked: seeking to 5 with three scenes
     * throws inside playCurrentScene, which ends the lesson through the catch branch.
     */
    fun seekToScene(index: Int): CourseEngine {
        handler?.removeMessages(MSG_PLAY_CURRENT_SCENE)
        handler?.removeMessages(MSG_ACTION_ENGINE)
        handler?.removeMessages(MSG_TIMELINE_RESET)
        sceneGeneration++
        currentSceneIndex = index
        handler?.sendEmptyMessage(MSG_PLAY_CURRENT_SCENE)
        return this
    }

    private fun playCurrentScene() {
        try {
            val timeline = lesson.sceneList[currentSceneIndex].timeline
            // Captured now so the lambdas can later compare it against the live counter.
            val generation = sceneGeneration
            LinkScheduler(
                timeline!!,
                jsonPath,
                startMode,
                { actionEngine, longDelay ->
                    if (generation == sceneGeneration) {
                        val message = handler?.obtainMessage(MSG_ACTION_ENGINE, generation, 0, actionEngine)
                        handler?.sendMessageDelayed(message, longDelay)
                    }
                },
                {
                    if (generation == sceneGeneration) {
                        // After the last scene, for example index 2 of three, the index reaches 3,
                        // which equals sceneCount.
                        currentSceneIndex++
                        if (currentSceneIndex == sceneCount) {
                            listener?.onFinished()
                            handler?.sendEmptyMessage(MSG_TIMELINE_RESET)
                        } else
                            handler?.sendEmptyMessage(MSG_PLAY_CURRENT_SCENE)
                    }
                }
            )
        } catch (e: Throwable) {
            // A null timeline or an out-of-range index ends the lesson here instead of crashing
            // the thread.
            listener?.onFinished()
            handler?.sendEmptyMessage(MSG_TIMELINE_RESET)
        }
    }

    /**
     * Drops the pending scene and action messages; seekToScene starts the engine again.
     */
    fun pause() {
        handler?.removeMessages(MSG_PLAY_CURRENT_SCENE)
        handler?.removeMessages(MSG_ACTION_ENGINE)
    }

    /**
     * Clears isFinished on the current scene's links so it can play again; an index outside
     * sceneList does nothing.
     */
    fun resetLinks() {
        lesson.sceneList.getOrNull(currentSceneIndex)?.timeline?.links?.forEach {
            it.isFinished = false
        }
        handler?.removeMessages(MSG_ACTION_ENGINE)
    }

    fun release() {
        onFinishedCallback = null
        listener = null
        // With the handler null, later seekToScene and pause calls do nothing.
        handler = null
        handlerThread.quitSafely()
        Logger.i("course engine die $lessonName")
    }

    interface Listener {
        fun onFinished()
        fun onProgress(current: Int, total: Int)
        fun onActionReady(node: TimelineNodeRunner, action: Action)
    }

}
