/*
 * Plays a lesson timeline onto a course blackboard. A TimelineNodeRunner hands each Action to
 * handleAction, which picks a branch by its type string, builds a view on the blackboard or finds
 * one there by tag, and calls finishAction on the runner when that step is done. Interactive
 * branches send learner results to the host activity's evaluateAction, scoreAction or
 * playVoiceAction together with the runner. Replay branches rebuild the same views and finish
 * after the host's submitAction callback. Beside the timeline, the fragment drives the frame
 * images, progress display, hint image and blackboard width and scale; all of these share
 * basePath, the scale in blackboardPercent2 and the mute and speech flags. The small nested
 * function objects at the end only finish an action, restart a words view, add a circle game or do
 * nothing.
 */
package com.dratavia.abc.nroom

import com.orhanobut.logger.Logger
import com.dratavia.core.R
import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.DstObjs
import com.dratavia.abc.bean.pojo.Pos
import com.dratavia.abc.nroom.aview.CircleGameView
import com.dratavia.abc.nroom.aview.WrongWordsTextView
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.view.CourseRelativeLayout
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.TransitionOptions
import com.dratavia.core.AppSession
import com.dratavia.core.BaseFragment
import com.dratavia.core.PlaybackCallback
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.SpeechCallBackBean
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.bean.pojo.PageInfo
import com.dratavia.abc.extensions.removeFromParent
import com.dratavia.abc.extensions.visibleOrGone
import com.dratavia.abc.nroom.aview.AudioMutiMatchGame
import com.dratavia.abc.nroom.aview.CourseVideo
import com.dratavia.abc.nroom.aview.FacsimileGame
import com.dratavia.abc.nroom.aview.FlipFlopGame
import com.dratavia.abc.nroom.aview.MutiMatchGame
import com.dratavia.abc.nroom.aview.MutiMatchGameWithDone
import com.dratavia.abc.nroom.aview.ShowTextAreaView
import com.dratavia.abc.view.CourseImageView
import org.json.JSONObject
import java.io.File

/**
 * Implements ReplayCallback so that game views given this fragment can leave replay mode or report
 * answers through the host activity.
 */
class RoomCourseFragment : BaseFragment<PlaybackCallback, RoomActivity>(), ReplayCallback {
    /**
     * Leaves replay mode through the host activity and does nothing when there is none.
     * FacsimileGameInteraction_ calls it before building its interactive letters.
     */
    override fun onReplayExit() {
        val activity = hostActivity
        if (activity != null) {
            activity.exitReplay()
        }
    }

    /**
     * When forwarding to reportAnswer, detail is passed before score and a trailing null is added,
     * so the argument order differs from this callback's own.
     */
    override fun onReplayReport(jsonPath: String, subjectType: String, score: Double, detail: String) {
        hostActivity?.reportAnswer(jsonPath, subjectType, detail, score, null)
    }

    override fun createPresenter(): PlaybackCallback? {
        return null
    }

    override fun initData() {}
    override fun initViews() {}

    /**
     * The blackboard is looked up again on every access through requireView. Any use before the
     * view is created or after it is destroyed throws IllegalStateException.
     */
    private val courseBlackboard: CourseRelativeLayout
        get() = requireView().findViewById<CourseRelativeLayout>(R.id.course_blackboard)

    /**
     * Width the blackboard takes in compact mode. It is null until setSavedWidth runs; until then
     * setBoardWidth falls back to the parent's width.
     */
    private var compactWidth: Int? = null

    /**
     * Blackboard width captured by setSavedWidth and used for the non-compact layout. While it is
     * null, setBoardWidth uses the parent's current width.
     */
    private var fullWidth: Int? = null

    /**
     * When true, PlayAudio_ actions finish at once with no playback, and new CourseVideo views are
     * built muted.
     */
    private var muted = false

    /**
     * When true, ASR_REPLAY_BEGIN skips playing the voice URL but still finishes the action.
     */
    private var speechDisabled = false

    /**
     * Root for every resource path. Image paths are appended by plain string concatenation, so
     * this value needs a trailing separator for them to resolve. PlayAudio_ instead joins with
     * File(basePath, ...), which adds the separator itself.
     */
    var basePath = ""

    /**
     * Backing value of the blackboard scale, starting at 1.0. Most game views are built with it,
     * while text areas and words views get its reciprocal.
     */
    private var blackboardPercent2: Float = 1.0f
    /**
     * The setter writes both this field and the blackboard's own blackboardPercent. The audio
     * match games read the blackboard's copy, so the two stay equal only when the scale is set
     * through this property.
     */
    var _blackboardPercent: Float
        set(value) {
            blackboardPercent2 = value
            courseBlackboard.blackboardPercent = value
        }
        get() = blackboardPercent2

    val isMuted: Boolean get() = muted

    /**
     * Forwards to the host activity's logJsonEvent, and is silently skipped without a host.
     */
    fun runFeedback(jsonPath: String, key: String, type: String, callback: ((String?, Long) -> Unit)?) {
        hostActivity?.logJsonEvent(jsonPath, key, type, callback)
    }

    /**
     * Loads the frame images from basePath + resource/image/border/, choosing pad or phone file
     * names by AppSession.isPad(). On pads, the separate left and right bottom borders share one
     * image; phones have a single bottom border. Each lookup is a safe call, so a view id missing
     * from the current layout is skipped without error.
     */
    fun onLessonReady() {
        val imagePath = basePath + "resource/image/border/"
        if (AppSession.isPad()) {
            view?.findViewById<ImageView>(R.id.room_course_bottom_border_left)?.apply {
                (imagePath + "bottom_border_pad.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            view?.findViewById<ImageView>(R.id.room_course_bottom_border_right)?.apply {
                (imagePath + "bottom_border_pad.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            view?.findViewById<ImageView>(R.id.room_scene_progress_img)?.apply {
                (imagePath + "base_pad.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            view?.findViewById<ImageView>(R.id.room_course_logo)?.apply {
                (imagePath + "logo_pad.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            view?.findViewById<ImageView>(R.id.room_course_top_border)?.apply {
                (imagePath + "top_border_pad.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
        } else {
            // The phone branch uses the single room_course_bottom_border view, which the pad
            // branch never touches.
            view?.findViewById<ImageView>(R.id.room_course_bottom_border)?.apply {
                (imagePath + "bottom_border_phone.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            view?.findViewById<ImageView>(R.id.room_scene_progress_img)?.apply {
                (imagePath + "base_phone.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            view?.findViewById<ImageView>(R.id.room_course_logo)?.apply {
                (imagePath + "logo_phone.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            view?.findViewById<ImageView>(R.id.room_course_top_border)?.apply {
                (imagePath + "top_border_phone.png.abc")?.let { url ->
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
        }
    }

    /**
     * Every device shows the raw text in the old progress label. Pads also need the form
     * current/total: for example, "3/12" sets the bar to (3 / 12 * 100).toInt() = 25 and the two
     * labels to 3 and 12.
     */
    fun setProgressText(text: String) {
        view?.findViewById<TextView>(R.id.room_scene_progress_old)?.text = text
        if (AppSession.isPad()) {
            // Precondition on pads: the text has a slash with a number on each side. Without a
            // slash, parts[1] throws an index error; a non-numeric part makes toFloat throw
            // NumberFormatException. A total of 0 gives Infinity (or NaN for 0/0), which toInt
            // turns into Int.MAX_VALUE or 0.
            val parts = text.split("/")
            view?.findViewById<ProgressBar>(R.id.room_course_progress_bar)?.apply {
                progress = (parts[0].toFloat() / parts[1].toFloat() * 100).toInt()
            }
            view?.findViewById<TextView>(R.id.room_scene_progress_current)?.text = parts[0]
            view?.findViewById<TextView>(R.id.room_scene_progress_total)?.text = parts[1]
        } else {
            view?.findViewById<TextView>(R.id.room_scene_progress)?.text = text
        }
    }

    /**
     * A null page or visible set to false hides the frame and shows the old progress label
     * instead. Otherwise the page's topicPic is loaded from basePath + resource/ with the .abc
     * suffix appended, and the frame shows only when borderShow is exactly 1.
     */
    fun showTask(pageInfo: PageInfo?, visible: Boolean) {
        if (pageInfo == null || !visible) {
            setViewsVisible(false)
        } else {
            view?.findViewById<ImageView>(R.id.room_course_task)?.apply {
                val path = basePath + "resource/" + pageInfo.topicPic + ".abc"
                path?.let {
                    com.bumptech.glide.Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(it).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
                }
            }
            setViewsVisible(pageInfo.borderShow == 1)
        }
    }

    /**
     * The old progress label is always set to the opposite of the frame views, so it shows exactly
     * when the frame is hidden. Pads toggle the task image, split bottom borders, progress bar and
     * current/total labels. Phones toggle the single bottom border and room_scene_progress, and
     * leave room_course_task as it is.
     */
    fun setViewsVisible(visible: Boolean) {
        view?.findViewById<TextView>(R.id.room_scene_progress_old)?.visibleOrGone(!visible)
        if (AppSession.isPad()) {
            view?.findViewById<ImageView>(R.id.room_course_logo)?.visibleOrGone(visible)
            view?.findViewById<ImageView>(R.id.room_course_top_border)?.visibleOrGone(visible)
            view?.findViewById<ImageView>(R.id.room_course_task)?.visibleOrGone(visible)
            view?.findViewById<ImageView>(R.id.room_course_bottom_border_left)?.visibleOrGone(visible)
            view?.findViewById<ImageView>(R.id.room_scene_progress_img)?.visibleOrGone(visible)
            view?.findViewById<ImageView>(R.id.room_course_bottom_border_right)?.visibleOrGone(visible)
            view?.findViewById<ProgressBar>(R.id.room_course_progress_bar)?.visibleOrGone(visible)
            view?.findViewById<TextView>(R.id.room_scene_progress_current)?.visibleOrGone(visible)
            view?.findViewById<TextView>(R.id.room_scene_progress_total)?.visibleOrGone(visible)
        } else {
            view?.findViewById<ImageView>(R.id.room_course_logo)?.visibleOrGone(visible)
            view?.findViewById<ImageView>(R.id.room_course_top_border)?.visibleOrGone(visible)
            view?.findViewById<ImageView>(R.id.room_course_bottom_border)?.visibleOrGone(visible)
            view?.findViewById<ImageView>(R.id.room_scene_progress_img)?.visibleOrGone(visible)
            view?.findViewById<TextView>(R.id.room_scene_progress)?.visibleOrGone(visible)
        }
    }

    /**
     * Handles one timeline step. Branches report completion by calling
     * engine.finishAction(action), either directly or from a view or host callback; interactive
     * branches instead pass the engine on to the host. A fragment detached from its activity
     * returns without finishing the action.
     */
    fun handleAction(engine: TimelineNodeRunner, action: Action) {
        if (activity == null) {
            return
        }

        // Interactions and replays start from a board without a leftover circle game
        if (action.actionType?.endsWith("Interaction_") != true) {
            if (action.actionType?.endsWith("ReplayAction_") == true) {
                removeCircleGame()
            }
        } else {
            removeCircleGame()
        }

        // Types are matched as exact strings. Types ending in Interaction_ mostly build views with
        // the replay flag false and a result callback. Those ending in ReplayAction_ build them
        // with the flag true and finish after submitAction. Most upper-case step types act on a
        // view already on the board, found by its tag.
        when (action.actionType) {
            "PlayAudio_" -> {
                // When muted, the action finishes immediately. Otherwise it finishes from the
                // player's completion callback once the file has played.
                if (isMuted) {
                    engine.finishAction(action)
                } else {
                    val playerInstance = AudioPlayer2.getInstance()
                    // File(basePath, resourcePath) inserts the separator that the string-built
                    // image paths rely on basePath to end with.
                    val resourcePath = "resource/audio/" + action.detail.resourceID
                    playerInstance.playFile(File(basePath, resourcePath)) {
                        engine.finishAction(action)
                    }
                }
            }

            "MatchReplayAction_" -> {
                // The game is built inside the host's runAfterGuide(true) callback, so it appears
                // only when that callback runs. With a null host the whole branch, including
                // finishAction, is skipped; the same holds for the other runAfterGuide branches.
                hostActivity?.runAfterGuide(true) {
                    // Replay match game: the replay flag is true and no result callback is given.
                    // The action finishes after the host's submitAction callback.
                    val game = MutiMatchGame(courseBlackboard.context, basePath, action, blackboardPercent2, true, null)
                    courseBlackboard.addView(game)
                    hostActivity?.submitAction(action) {
                        engine.finishAction(action)
                    }
                }
            }

            "MutiMatchGameInteraction_" -> {
                hostActivity?.runAfterGuide(true) {
                    // The result callback receives type, info, a guide flag and a duration, and
                    // passes them to evaluateAction with the engine. With the guide flag set, the
                    // guide is hidden first and the feedback is reported with score 0.0 after a
                    // CancelCourseToCenter_ report. Otherwise it is reported with 1.0. A null
                    // feedback string is reported as "{}".
                    val game = MutiMatchGame(courseBlackboard.context, basePath, action, blackboardPercent2, false, this) { type, info, isGuide, duration ->
                        if (isGuide) {
                            hostActivity?.hideGuideAndRun {
                                hostActivity?.evaluateAction(engine, action, type, info, duration) { jsonStr ->
                                    onReplayReport(MutiMatchGame.logTag, "CancelCourseToCenter_", 0.0, "{}")
                                    onReplayReport(MutiMatchGame.logTag, "MATCH_REPLAY_FEEDBACK", 0.0, jsonStr ?: "{}")
                                    runFeedback(action.jsonPath, MutiMatchGame.logTag, "match", null)
                                }
                            }
                        } else {
                            hostActivity?.evaluateAction(engine, action, type, info, duration) { jsonStr ->
                                onReplayReport(MutiMatchGame.logTag, "MATCH_REPLAY_FEEDBACK", 1.0, jsonStr ?: "{}")
                                runFeedback(action.jsonPath, MutiMatchGame.logTag, "match", null)
                            }
                        }
                    }
                    // The game is tagged with MutiMatchGame.logTag so MATCH_REPLAY_MOVE can find
                    // it later.
                    courseBlackboard.addViewWithTag(game, MutiMatchGame.logTag)
                }
            }

            "AudioMutiMatchReplayAction_" -> {
                hostActivity?.runAfterGuide(true) {
                    // The audio match branches read the scale from
                    // courseBlackboard.blackboardPercent, not from blackboardPercent2.
                    val game = AudioMutiMatchGame(courseBlackboard.context, basePath, action, courseBlackboard.blackboardPercent, true, null)
                    courseBlackboard.addView(game)
                    hostActivity?.submitAction(action) {
                        engine.finishAction(action)
                    }
                }
            }

            "AudioMutiMatchGameInteraction_" -> {
                hostActivity?.runAfterGuide(true) {
                    // Same flow as MutiMatchGameInteraction_, except that feedback is logged with
                    // the type audioMatch.
                    val game = AudioMutiMatchGame(courseBlackboard.context, basePath, action, courseBlackboard.blackboardPercent, false, this) { type, info, isGuide, duration ->
                        if (isGuide) {
                            hostActivity?.hideGuideAndRun {
                                hostActivity?.evaluateAction(engine, action, type, info, duration) { jsonStr ->
                                    onReplayReport(MutiMatchGame.logTag, "CancelCourseToCenter_", 0.0, "{}")
                                    onReplayReport(MutiMatchGame.logTag, "MATCH_REPLAY_FEEDBACK", 0.0, jsonStr ?: "{}")
                                    runFeedback(action.jsonPath, MutiMatchGame.logTag, "audioMatch", null)
                                }
                            }
                        } else {
                            hostActivity?.evaluateAction(engine, action, type, info, duration) { jsonStr ->
                                onReplayReport(MutiMatchGame.logTag, "MATCH_REPLAY_FEEDBACK", 1.0, jsonStr ?: "{}")
                                runFeedback(action.jsonPath, MutiMatchGame.logTag, "audioMatch", null)
                            }
                        }
                    }
                    // The audio game is stored under the same MutiMatchGame.logTag, and
                    // AUDIOMATCH_REPLAY_TAP searches for it under that tag.
                    courseBlackboard.addViewWithTag(game, MutiMatchGame.logTag)
                }
            }

            "MatchWithDoneReplayAction_" -> {
                hostActivity?.runAfterGuide(true) {
                    // Deferred with post, so the game is built on a later pass of the UI thread's
                    // message queue rather than inside the runAfterGuide callback.
                    courseBlackboard.post {
                        val game = MutiMatchGameWithDone(courseBlackboard.context, basePath, action, blackboardPercent2, true, null)
                        // The game is tagged with MutiMatchGameWithDone.logTag, the tag that
                        // MATCH_DONE_REPLAY_MOVE, MatchGame_ShowAnswer_ and
                        // MATCH_DONE_REPLAY_FEEDBACK look up.
                        courseBlackboard.addViewWithTag(game, MutiMatchGameWithDone.logTag)
                        hostActivity?.submitAction(action) {
                            engine.finishAction(action)
                        }
                    }
                }
            }

            "MutiMatchGameWithDoneInteraction_" -> {
                hostActivity?.runAfterGuide(true) {
                    courseBlackboard.post {
                        val game = MutiMatchGameWithDone(courseBlackboard.context, basePath, action, blackboardPercent2, false, this) { type, info, isGuide, duration ->
                            hostActivity?.scoreAction(engine, action, type, info, action.detail.retryTimes, duration)
                        }
                        courseBlackboard.addViewWithTag(game, MutiMatchGameWithDone.logTag)
                    }
                }
            }

            "MATCH_REPLAY_MOVE" -> {
                // With no game under the tag, the safe call skips playMatch, and finishAction is
                // never reached.
                val game = courseBlackboard.findViewWithTag<MutiMatchGame>(MutiMatchGame.logTag)
                game?.playMatch(action.detail) { _, _, _, _ ->
                    engine.finishAction(action)
                }
            }

            "MATCH_DONE_REPLAY_MOVE" -> {
                val game = courseBlackboard.findViewWithTag<MutiMatchGameWithDone>(MutiMatchGameWithDone.logTag)
                // As with MATCH_REPLAY_MOVE, the action finishes only from replayMove's callback,
                // and only when a game is found.
                game?.replayMove(action.detail) { _, _, _, _ ->
                    engine.finishAction(action)
                }
            }

            "MatchGame_ShowAnswer_" -> {
                // Resets the game's unmatched views, then finishes at once, even when no game is
                // found.
                val game = courseBlackboard.findViewWithTag<MutiMatchGameWithDone>(MutiMatchGameWithDone.logTag)
                game?.resetUnmatchedViews()
                engine.finishAction(action)
            }

            "MATCH_REPLAY_BEGIN" -> {
                engine.finishAction(action)
            }

            "MATCH_DONE_REPLAY_FEEDBACK" -> {
                val game = courseBlackboard.findViewWithTag<MutiMatchGameWithDone>(MutiMatchGameWithDone.logTag)
                // checkCompletion runs before anything is submitted. Completion then waits for
                // submitAction and, after it, hideGuideAndRun to call back.
                game?.checkCompletion()
                clearBoardEffects()
                hostActivity?.submitAction(action) {
                    hostActivity?.hideGuideAndRun {
                        engine.finishAction(action)
                    }
                }
            }

            "MATCH_REPLAY_FEEDBACK" -> {
                // Submits first and hides the guide second, the same order as clearEffectsPath.
                clearBoardEffects()
                hostActivity?.submitAction(action) {
                    hostActivity?.hideGuideAndRun {
                        engine.finishAction(action)
                    }
                }
            }

            "AUDIOMATCH_REPLAY_TAP" -> {
                // Searched under MutiMatchGame.logTag, because the audio match branches store
                // their game under that tag.
                val game = courseBlackboard.findViewWithTag<AudioMutiMatchGame>(MutiMatchGame.logTag)
                game?.markMatched(action)
                // Finishes whether or not a game was found to mark.
                engine.finishAction(action)
            }

            "PurbleReplayAction_" -> {
                // Unlike the other replay branches, this replay game still gets this fragment and
                // a result callback. Results are evaluated with no feedback callback.
                val game = FlipFlopGame(courseBlackboard.context, basePath, action, true, this) { type, info, isGuide, duration ->
                    if (isGuide) {
                        hostActivity?.hideGuideAndRun(null)
                    }
                    hostActivity?.evaluateAction(engine, action, type, info, duration, null)
                }
                courseBlackboard.addView(game)
                hostActivity?.submitAction(action) {
                    engine.finishAction(action)
                }
            }

            "FlipFlopGameInteraction_" -> {
                // Interactive flip game: results are evaluated, and their feedback is reported as
                // PURBLE_REPLAY_FEEDBACK with score 0.0 and logged with the type purble.
                val game = FlipFlopGame(courseBlackboard.context, basePath, action, false, this) { type, info, isGuide, duration ->
                    if (isGuide) {
                        hostActivity?.hideGuideAndRun(null)
                    }
                    hostActivity?.evaluateAction(engine, action, type, info, duration) { jsonStr ->
                        onReplayReport("FlipFlopGame", "PURBLE_REPLAY_FEEDBACK", 0.0, jsonStr ?: "{}")
                        runFeedback(action.jsonPath, "FlipFlopGame", "purble", null)
                    }
                }
                courseBlackboard.addView(game)
            }

            "PURBLE_REPLAY_BEGIN" -> {
                engine.finishAction(action)
            }

            "PURBLE_REPLAY_TAP" -> {
                // When no view tagged "FlipFlopGame" is found, neither the tap nor finishAction
                // happens.
                val game = courseBlackboard.findViewWithTag<FlipFlopGame>("FlipFlopGame")
                if (game != null) {
                    val point = action.detail.tapPoint
                    game.tapAt(point)
                    engine.finishAction(action)
                }
            }

            "PURBLE_REPLAY_FEEDBACK" -> {
                clearEffectsPath(engine, action)
            }

            "CircleGameInteraction_" -> {
                // Any earlier circle game is removed right away, but the new one is added only
                // inside the runAfterGuide callback.
                val existingGame = courseBlackboard.findViewWithTag<CircleGameView>("TAG_CircleGameView")
                existingGame?.let { courseBlackboard.removeView(it) }
                (activity as RoomActivity).runAfterGuide(true) {
                    // Built with the replay flag false; results go to evaluateAction with no
                    // feedback callback.
                    val game = CircleGameView(courseBlackboard.context, action, false, this, { type, info, isGuide, duration ->
                        if (isGuide) {
                            hostActivity?.hideGuideAndRun(null)
                        }
                        hostActivity?.evaluateAction(engine, action, type, info, duration, null)
                    })
                    courseBlackboard.addView(game)
                }
            }

            "CircleReplayAction_" -> {
                hostActivity?.runAfterGuide(true) {
                    // The replay circle game gets no ReplayCallback and no result callback. Its
                    // strokes are drawn later by CIRCLE_REPLAY_DRAWLINE.
                    val existingGame = courseBlackboard.findViewWithTag<View>("TAG_CircleGameView")
                    existingGame?.let { courseBlackboard.removeView(it) }
                    val game = CircleGameView(courseBlackboard.context, action, true, null, null)
                    courseBlackboard.addView(game)
                    hostActivity?.submitAction(action) {
                        engine.finishAction(action)
                    }
                }
            }

            "CIRCLE_REPLAY_BEGIN" -> {
                engine.finishAction(action)
            }

            "CIRCLE_REPLAY_DRAWLINE" -> {
                // The points and the action's offsetTime go to drawCirclePath. finishAction waits
                // for the path animation's finish callback, so with no circle game on the board it
                // is never called.
                val points = action.detail.linepoints
                drawCirclePath(points, action.offsetTime) {
                    engine.finishAction(action)
                }
            }

            "CIRCLE_REPLAY_FEEDBACK" -> {
                // This branch hides the guide before submitting, the reverse of the order in
                // MATCH_REPLAY_FEEDBACK and clearEffectsPath.
                hostActivity?.hideGuideAndRun {
                    hostActivity?.submitAction(action) {
                        engine.finishAction(action)
                    }
                }
            }

            "LETTER_REPLAY_DRAWLINE" -> {
                // When no FacsimileGame is found, neither the line nor finishAction happens.
                val game = courseBlackboard.findViewWithTag<FacsimileGame>("FacsimileGame")
                if (game != null) {
                    game.replayLine(action.detail.linepoints)
                    engine.finishAction(action)
                }
            }

            "LETTER_REPLAY_FEEDBACK" -> {
                clearEffectsPath(engine, action)
            }

            "FacsimileGameInteraction_" -> {
                hostActivity?.runAfterGuide(true) {
                    // Leaves replay mode through the host before the interactive letters are
                    // built.
                    onReplayExit()
                    // The countdown is set up only when the action has a timeout. When it expires,
                    // the first FacsimileGame found gets bReplay set, and the timeout's type is
                    // evaluated with empty info and -1 as the last argument.
                    action.detail.feedbacks.timeout?.let {
                        courseBlackboard.showTimeOut(it.time, basePath, action.detail.feedbacks.countdown) {
                            val game = courseBlackboard.findViewWithTag<FacsimileGame>("FacsimileGame")
                            game?.bReplay = true
                            hostActivity?.evaluateAction(engine, action, action.detail.feedbacks.timeout.type, "", -1) { feedback ->
                                onReplayReport("FacsimileGame", "CancelCourseToCenter_", 0.0, "{}")
                                onReplayReport("FacsimileGame", "LETTER_REPLAY_FEEDBACK", 0.0, feedback ?: "{}")
                                runFeedback(action.jsonPath, "FacsimileGame", "letter", null)
                            }
                            // The guide is hidden right after the timeout evaluation is started,
                            // not from that evaluation's callback.
                            hostActivity?.hideGuideAndRun(null)
                        }
                    }
                    // A game left on the board by an earlier action goes before this action's
                    // letters are added, so every letter's game stays until all succeed. The
                    // replay branch below adds every letter's game without removing any.
                    val existingGame = courseBlackboard.findViewWithTag<FacsimileGame>("FacsimileGame")
                    existingGame?.let { courseBlackboard.removeView(it) }
                    // One game is built per letter, each sized from the blackboard's current width
                    // and height. Every game's callback checks all letters. For example, with
                    // three letters the first two callbacks find a letter not yet successful and
                    // do nothing, while the third finds all of them successful and evaluates the
                    // success feedback with courseBlackboard.scoreLevel as the last argument. An
                    // empty letter list adds no games, so nothing is ever evaluated.
                    for (letterData in action.detail.letters) {
                        val game = FacsimileGame(courseBlackboard.context, action, blackboardPercent2, letterData, courseBlackboard.width, courseBlackboard.height, basePath, false, this) {
                            if (action.detail.letters.all { it.isSuccess }) {
                                val levelScale = courseBlackboard.scoreLevel
                                hostActivity?.evaluateAction(engine, action, action.detail.feedbacks.succ.type, action.detail.feedbacks.succ.info, levelScale) { feedback ->
                                    onReplayReport("FacsimileGame", "LETTER_REPLAY_FEEDBACK", 0.0, feedback ?: "{}")
                                    runFeedback(action.jsonPath, "FacsimileGame", "letter", null)
                                }
                            }
                        }
                        courseBlackboard.addView(game)
                    }
                }
            }

            "LetterReplayAction_" -> {
                hostActivity?.runAfterGuide(true) {
                    action.detail.feedbacks.timeout?.let {
                        // The replay shows the countdown with an empty expiry block, so no timeout
                        // evaluation happens here.
                        courseBlackboard.showTimeOut(it.time, basePath, action.detail.feedbacks.countdown) {}
                    }
                    // Every letter's game is built with the replay flag and no callback. The
                    // action is then submitted and finished without waiting for the letters.
                    for (letterData in action.detail.letters) {
                        val game = FacsimileGame(courseBlackboard.context, action, blackboardPercent2, letterData, courseBlackboard.width, courseBlackboard.height, basePath, true, null)
                        courseBlackboard.addView(game)
                    }
                    hostActivity?.submitAction(action) {
                        engine.finishAction(action)
                    }
                }
            }

            "ChooseWrongWordsInteraction_" -> wrongWordsPathA(engine, action)
            "ChooseRightWordsInteraction_" -> wrongWordsPathA(engine, action)
            "ChooseWrongWordsReplayAction_" -> wrongWordsPathB(engine, action)
            "ChooseRightWordsReplayAction_" -> wrongWordsPathB(engine, action)
            "ERRORCORRECTION_REPLAY_SELECT" -> selectIndexPath(engine, action)
            "CHOOSEWORDS_REPLAY_SELECT" -> selectIndexPath(engine, action)
            "ChooseWrongWords_ShowAnswer_" -> {
                // Precondition: a WrongWordsTextView is on the board, because the lookup result is
                // used without a null check.
                courseBlackboard.findViewWithTag<WrongWordsTextView>("WrongWordsTextView").showAnswers()
                engine.finishAction(action)
            }
            "ChooseRightWords_ShowAnswer_" -> {
                courseBlackboard.findViewWithTag<WrongWordsTextView>("WrongWordsTextView").showAnswers()
                engine.finishAction(action)
            }
            "ERRORCORRECTION_REPLAY_FEEDBACK" -> wrongWordsResultPath(engine, action)
            "CHOOSEWORDS_REPLAY_FEEDBACK" -> wrongWordsResultPath(engine, action)

            "ShowTextArea_" -> {
                // Text areas take the reciprocal of the scale: a blackboardPercent2 of 0.8 passes
                // 1.25, and a scale of 0 would pass Infinity.
                val textArea = ShowTextAreaView(courseBlackboard.context, action.detail, 1 / blackboardPercent2, courseBlackboard.width, courseBlackboard.height)
                courseBlackboard.addView(textArea)
                engine.finishAction(action)
            }

            "ShowPic_" -> {
                // A noShow of 1 skips drawing, but the action still finishes.
                if (action.detail.noShow != 1) {
                    courseBlackboard.playAction(basePath, action.detail) {}
                }
                engine.finishAction(action)
            }

            "DropDownPics_" -> {
                // playActions is started, and the action finishes without waiting for it.
                courseBlackboard.playActions(action)
                engine.finishAction(action)
            }

            "DisappearPic_" -> hideImagePath(engine, action)
            "DisappearObj_" -> hideImagePath(engine, action)
            "PicGuide_" -> {
                // The action finishes only when the guide's completion callback runs.
                courseBlackboard.showGuide(action.detail) {
                    engine.finishAction(action)
                }
            }
            "BorderPic_" -> {
                // Overlapping images are brought to the front first. The image with that resource
                // id then starts a border animation, rounded when isRound is 1. A missing view, or
                // one that is not a CourseImageView, is skipped by the safe cast.
                courseBlackboard.bringOverlapsToFront(action.detail.resourceID)
                val view = courseBlackboard.getImage(action.detail.resourceID)
                (view as? CourseImageView)?.startBorderAnimation(action.detail.isRound == 1)
                engine.finishAction(action)
            }

            "ExpandCourse_" -> {
                (activity as RoomActivity).runAfterGuide(false) {
                    engine.finishAction(action)
                }
            }

            "CancelCourseToCenter_" -> {
                hostActivity?.hideGuideAndRun {
                    engine.finishAction(action)
                }
            }

            "ASR_REPLAY_BEGIN" -> {
                // speechDisabled skips playback but not finishAction, so this step always
                // completes at once.
                if (!speechDisabled) {
                    val playerInstance = AudioPlayer2.getInstance()
                    playerInstance.playUrl(action.detail.voiceUrl, true)
                }
                engine.finishAction(action)
            }

            "ASR_REPLAY_FEEDBACK" -> {
                // Volume is restored first. The completion chain is handed to removeMicroView
                // through setFinishListener before showMicroFeedback runs. The action finishes
                // only after that chain's hideGuideAndRun and submitAction callbacks have both
                // run.
                AudioPlayer2.getInstance().restoreVolume()
                setFinishListener {
                    hostActivity?.hideGuideAndRun {
                        hostActivity?.submitAction(action) {
                            engine.finishAction(action)
                        }
                    }
                }
                hostActivity?.showMicroFeedback(engine, action)
            }

            "ASR_REPLAY_HITS" -> {
                // The hit count is shown only when hits is non-null; the action finishes either
                // way.
                action.detail?.hits?.let {
                    hostActivity?.showHits(it, action.detail.hits_increased, action.detail.is_markGreen)
                }
                engine.finishAction(action)
            }

            "PlayAnimation_" -> {
                // The action finishes when the animation's completion callback runs.
                courseBlackboard.showLottie(action.detail, basePath) {
                    engine.finishAction(action)
                }
            }

            "PlayVideo_" -> {
                hostActivity?.runAfterGuide(true) {
                    // Any previous CourseVideo is removed before the new one is added, so pause
                    // and resume reach a single tagged video.
                    val videoView = courseBlackboard.findViewWithTag<View>("CourseVideo")
                    videoView?.removeFromParent()
                    val view = CourseVideo(
                        this,
                        action.detail,
                        action.detail.url,
                        _blackboardPercent,
                        courseBlackboard.width,
                        courseBlackboard.height,
                        isMuted,
                        hostActivity?.getCourseId() ?: "1_1_1",
                        {
                            // The action finishes from the video's end callback, after the guide
                            // is hidden.
                            hostActivity?.hideGuideAndRun {
                                engine.finishAction(action)
                            }
                        }
                    )
                    courseBlackboard.addView(view)
                }
            }

            "CleanCircle_" -> {
                // Removes the circle game if one is present, and finishes either way.
                val game = courseBlackboard.findViewWithTag<CircleGameView>("TAG_CircleGameView")
                game?.let { courseBlackboard.removeView(it) }
                engine.finishAction(action)
            }

            else -> {
                // Any type not listed above finishes immediately with no other effect.
                engine.finishAction(action)
            }
        }
    }

    /**
     * Shows the result on the words view after the guide is hidden, then submits the action and
     * finishes from the submit callback.
     */
    private fun wrongWordsResultPath(engine: TimelineNodeRunner, action: Action) {
        hostActivity?.hideGuideAndRun {
            val view = courseBlackboard.findViewWithTag<WrongWordsTextView>("WrongWordsTextView")
            view?.showResult()
            hostActivity?.submitAction(action) {
                engine.finishAction(action)
            }
        }
    }

    /**
     * Removes any ShowTextArea_ view and any previous words view, then adds a new interactive one
     * with this fragment as ReplayCallback. The view starts only in the runAfterGuide callback.
     * Learner results go to playVoiceAction with the engine after the guide is hidden, and the
     * action is not finished here.
     */
    private fun wrongWordsPathA(engine: TimelineNodeRunner, action: Action) {
        courseBlackboard.removeView(courseBlackboard.findViewWithTag<View>("ShowTextArea_"))
        val existingView = courseBlackboard.findViewWithTag<WrongWordsTextView>("WrongWordsTextView")
        existingView?.let { courseBlackboard.removeView(it) }
        val wordsView = WrongWordsTextView(
            requireContext(),
            basePath,
            action.detail,
            action.actionType,
            action.subActionType,
            1 / blackboardPercent2,
            courseBlackboard.width,
            courseBlackboard.height,
            false,
            this
        ) { _, type, info, isGuide, toCenter ->
            hostActivity?.hideGuideAndRun {
                hostActivity?.playVoiceAction(engine, action, type, info, isGuide, toCenter)
            }
        }
        courseBlackboard.addView(wordsView)
        hostActivity?.runAfterGuide(true) {
            wordsView.start()
        }
    }

    /**
     * Same setup for replay: the replay flag is true and there is no ReplayCallback. After start,
     * the action is submitted and finishes from the submit callback.
     */
    private fun wrongWordsPathB(engine: TimelineNodeRunner, action: Action) {
        courseBlackboard.removeView(courseBlackboard.findViewWithTag<View>("ShowTextArea_"))
        val existingView = courseBlackboard.findViewWithTag<WrongWordsTextView>("WrongWordsTextView")
        existingView?.let { courseBlackboard.removeView(it) }
        val wordsView = WrongWordsTextView(
            requireContext(),
            basePath,
            action.detail,
            action.actionType,
            action.subActionType,
            1 / blackboardPercent2,
            courseBlackboard.width,
            courseBlackboard.height,
            true,
            null
        ) { _, type, info, isGuide, toCenter ->
            hostActivity?.hideGuideAndRun {
                hostActivity?.playVoiceAction(engine, action, type, info, isGuide, toCenter)
            }
        }
        courseBlackboard.addView(wordsView)
        hostActivity?.runAfterGuide(true) {
            wordsView.start()
            hostActivity?.submitAction(action) {
                engine.finishAction(action)
            }
        }
    }

    /**
     * Starts hiding with an empty completion block and finishes the action at once.
     */
    private fun hideImagePath(engine: TimelineNodeRunner, action: Action) {
        courseBlackboard.hideImage(action.detail) {}
        engine.finishAction(action)
    }

    /**
     * Submits the action, then hides the guide, then finishes. PURBLE_REPLAY_FEEDBACK and
     * LETTER_REPLAY_FEEDBACK share this path.
     */
    private fun clearEffectsPath(engine: TimelineNodeRunner, action: Action) {
        courseBlackboard.scoreLevel
        hostActivity?.submitAction(action) {
            hostActivity?.hideGuideAndRun {
                engine.finishAction(action)
            }
        }
    }

    /**
     * Selects the recorded word indices on the words view if there is one, and finishes either
     * way.
     */
    private fun selectIndexPath(engine: TimelineNodeRunner, action: Action) {
        val view = courseBlackboard.findViewWithTag<WrongWordsTextView>("WrongWordsTextView")
        view?.selectWords(action.detail.selectIndex)
        engine.finishAction(action)
    }

    /**
     * Sets the blackboard's width to the saved compact or full width, falling back to the parent
     * ConstraintLayout's current width before setSavedWidth has run. For example, after
     * setSavedWidth(600) on a board 1000 wide, compact gives 600 and full gives 1000. Assigning
     * layoutParams again at the end makes the view request a new layout.
     */
    fun setBoardWidth(isCompact: Boolean) {
        val layoutParams = view?.findViewById<CourseRelativeLayout>(R.id.course_blackboard)?.layoutParams as? ConstraintLayout.LayoutParams
        if (layoutParams != null) {
            layoutParams.width = if (isCompact) {
                compactWidth ?: (courseBlackboard.parent as ConstraintLayout).width
            } else {
                fullWidth ?: (courseBlackboard.parent as ConstraintLayout).width
            }
        }
        view?.findViewById<CourseRelativeLayout>(R.id.course_blackboard)?.layoutParams = layoutParams
    }

    /**
     * Releases the blackboard, removes the host's micro view and calls showGuideAndRun with no
     * follow-up block. clearPage does the same.
     */
    fun resetBoard() {
        view?.findViewById<CourseRelativeLayout>(R.id.course_blackboard)?.release()
        hostActivity?.removeMicroView()
        hostActivity?.showGuideAndRun(null)
    }

    /**
     * Forwards to addMicroView; the blackboard takes callback3 before callback2.
     */
    fun playDetail(autoPlay: Boolean, detail: ActionDetail, callback: ((pos: Long, path: String, isMatch: Boolean) -> Unit)?, callback2: ((scoreInfo: SpeechCallBackBean) -> Unit)?, callback3: ((score: JSONObject, detail: ActionDetail) -> Unit)?) {
        courseBlackboard.addMicroView(autoPlay, detail, callback, callback3, callback2)
    }

    /**
     * Passes the block to the blackboard's removeMicroView. ASR_REPLAY_FEEDBACK uses it to chain
     * its completion.
     */
    fun setFinishListener(finish: () -> Unit) {
        courseBlackboard.removeMicroView(finish)
    }

    /**
     * hostActivity is cleared after the base onDestroy. Callbacks that fire later find it null, so
     * their host calls are skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        hostActivity = null
    }

    /**
     * Animates the points on the tagged circle game. With no such game on the board, finish is
     * never called.
     */
    fun drawCirclePath(linepoints: List<Pos>, offsetTime: Float, finish: () -> Unit) {
        val game = courseBlackboard.findViewWithTag<CircleGameView>("TAG_CircleGameView")
        game?.animatePath(linepoints, offsetTime, finish)
    }

    fun clearBoardEffects() {
        courseBlackboard.scoreLevel
    }

    /**
     * Sets both the blackboard's mute and the local flag that PlayAudio_ and PlayVideo_ read.
     */
    fun setMute(isMute: Boolean) {
        courseBlackboard.mute = isMute
        muted = isMute
    }

    fun setSpeechDisabled(disabled: Boolean) {
        speechDisabled = disabled
    }

    /**
     * Runs the block on a later pass of the root view's message queue; with no view, the block is
     * dropped.
     */
    fun runAfterLoad(block: () -> Unit) {
        view?.post(block)
    }

    fun setHintVisible(visible: Boolean) {
        view?.findViewById<ImageView>(R.id.room_course_task)?.visibleOrGone(visible)
    }

    /**
     * Stores the given compact width and captures the blackboard's current width as the full
     * width, so call it while the board is at full width.
     */
    fun setSavedWidth(width: Int) {
        compactWidth = width
        fullWidth = courseBlackboard.width
    }

    /**
     * Pauses the tagged CourseVideo along with the fragment; onResume unpauses it.
     */
    override fun onPause() {
        super.onPause()
        courseBlackboard.findViewWithTag<CourseVideo>("CourseVideo")?.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        courseBlackboard.findViewWithTag<CourseVideo>("CourseVideo")?.setPaused(false)
    }

    fun clearPage() {
        resetBoard()
    }

    fun setVideoPaused(paused: Boolean) {
        courseBlackboard.findViewWithTag<CourseVideo>("CourseVideo")?.setPaused(paused)
    }

    /**
     * Uses the plain View type, so any view with the circle tag is removed whatever its class.
     */
    fun removeCircleGame() {
        val game = courseBlackboard.findViewWithTag<View>("TAG_CircleGameView")
        game?.let { courseBlackboard.removeView(it) }
    }

    /**
     * Passes the scale, basePath and size to relayout. blackboardPercent2 and _blackboardPercent
     * are not updated here.
     */
    fun applyBoardScale(scale: Float, width: Int, height: Int) {
        courseBlackboard.relayout(scale, basePath, width, height)
    }

    /**
     * NoOp, EmptyCallback and DoNothing are three separate objects, and each does nothing when
     * invoked.
     */
    object NoOp : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * DispatchActionNow, After, Inline, OnSwitch, OnRetry and OnAbort, and
     * DispatchActionValueChanged, each only call finishAction on their stored runner for their
     * stored action.
     */
    class DispatchActionNow(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    /**
     * Ignores all four arguments and finishes the action; ReplayActionResultCallback below does
     * the same. Its constructor takes the action first and the runner second, the reverse of the
     * Dispatch classes.
     */
    class ActionResultCallback(
        private val action: Action,
        private val node: TimelineNodeRunner
    ) : (Boolean, String, Pos, DstObjs?) -> Unit {
        override fun invoke(
            p1: Boolean,
            p2: String,
            p3: Pos,
            p4: DstObjs?
        ) {
            node.finishAction(action)
        }
    }

    class ReplayActionResultCallback(
        private val action: Action,
        private val node: TimelineNodeRunner
    ) : (Boolean, String, Pos, DstObjs?) -> Unit {
        override fun invoke(p1: Boolean, p2: String, p3: Pos, p4: DstObjs?) {
            node.finishAction(action)
        }

    }

    object EmptyCallback : () -> Unit {
        override fun invoke() {
        }
    }

    class DispatchActionValueChanged(private val node: TimelineNodeRunner, private val action: Action) :
            (Float) -> Unit {
        /**
         * The float value is ignored.
         */
        override fun invoke(value: Float) {
            node.finishAction(action)
        }
    }

    object DoNothing : () -> Unit {
        override fun invoke() {
        }
    }

    class DispatchActionAfter(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    class DispatchActionInline(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    class DispatchActionOnSwitch(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    class DispatchActionOnRetry(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    class DispatchActionOnAbort(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    /**
     * Restarts the given words view by calling start.
     */
    class ResetWordsView(private val view: WrongWordsTextView) : () -> Unit {
        override fun invoke() {
            view.start()
        }
    }

    /**
     * When invoked, adds an interactive circle game to the blackboard. Its filter callback
     * evaluates a "midway" step with a null engine and the midway info, or an empty string when
     * there is no midway feedback. Its result block runs playLessonStep with the runner, and that
     * step's callback removes the circle game. The fragment must still have its view when invoke
     * and each callback run, because every lookup uses view!!.
     */
    class ShowCircleGame(
        private val fragment: RoomCourseFragment,
        private val action: Action,
        private val node: TimelineNodeRunner
    ) : () -> Unit {
        override fun invoke() {
            val blackBoard = fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard)
            blackBoard.apply {
                addView(
                    CircleGameView(
                        fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard).context,
                        action,
                        false,
                        filterCallback = { _: ReplayCallback?, _: String ->
                            fragment.hostActivity?.apply {
                                evaluateAction(null, action, action.detail.feedbacks.midway?.info ?: "", "midway", -1) { }
                            }
                        },
                        callback = fragment,
                        block = { id, type, info, score ->
                            fragment.hostActivity?.apply {
                                playLessonStep(node, action, id, type, info, score) {
                                    Logger.d("CircleGameInteraction_ removeView")
                                    fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard)
                                        .findViewWithTag<CircleGameView>("TAG_CircleGameView")?.let {
                                            // The removal is posted, so it happens on a later
                                            // message-queue pass rather than inside
                                            // playLessonStep's callback.
                                            fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard).post {
                                                fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard).removeView(it)
                                            }
                                        }
                                }
                            }
                        })
                )
            }
        }
    }
}
