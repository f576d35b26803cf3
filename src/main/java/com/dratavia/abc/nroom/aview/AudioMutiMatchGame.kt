/*
 * Adds audio and a timed hint to the multi-match game: each right match plays the matched item's
 * audio from the course folder, and a tap on an item's headphone image counts as a match. While
 * autoPlayPending holds, attaching to a window starts a 3-second timer. When it fires, it shows a
 * one-shot animation over the first item and matches that item, unless a tap or markMatched clears
 * the flag first.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.view.CourseImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.TimeUnit

class AudioMutiMatchGame(
    context: Context, coursePath: String, aAction: Action,
    blackPercent: Float, replay: Boolean = false, feedBack: ReplayCallback?,
    resultCallback: ((String, String, Boolean, Int) -> Unit)? = null
) : MutiMatchGame(context, coursePath, aAction, blackPercent, replay, feedBack, resultCallback) {

    /**
     * Hint timer started in onAttachedToWindow; it is disposed by the first hit that clears the
     * flag, and on detach.
     */
    private var pendingSubscription: Disposable? = null
    /**
     * Starts as PreferenceHelper.hasAction for both action types suffixed with "_a"; init forces
     * it to false for replays.
     */
    private var autoPlayPending = PreferenceHelper.hasAction(
        action.subActionType + "_a", action.actionType + "_a"
    )

    init {
        // Plays audio only for right matches. The file is under resource/audio/ in coursePath,
        // named by the audio of the first source object whose id equals the matched id.
        matchResult = { isRight, id ->
            if (isRight) {
                AudioPlayer2.getInstance().playFile(
                    File(coursePath + "resource/audio/" + detail.srcObjs.firstOrNull { src -> src.id == id }?.audio), false
                )
            }
        }
        if (replay) autoPlayPending = false
    }

    override fun onTapUp(x: Float, y: Float) {
        super.onTapUp(x, y)

        // Handles only the first item, in list order, whose headphone rectangle contains the tap,
        // then returns.
        detail.srcObjs.forEachIndexed { index, obj ->
            val searchView = (gameParent?.getImage(obj.headPhone) as? CourseImageView)
            if (searchView?.srcRect?.contains(x, y) == true) {
                feedBack?.onReplayReport(logTag, "AUDIOMATCH_REPLAY_TAP", 0.0, "{\"index\":" + index + "}")
                gameParent?.playLottie(obj.headPhone)
                matchResult?.invoke(true, obj.id)
                // Only the first hit while the hint is pending disposes the timer and records the
                // action in PreferenceHelper.
                if (autoPlayPending) {
                    autoPlayPending = false
                    pendingSubscription?.dispose()
                    pendingSubscription = null
                    PreferenceHelper.setAction(action.subActionType + "_a", action.actionType + "_a")
                }
                return
            }
        }

    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoPlayPending) {
            // If nothing was tapped within 3 seconds, play the hint animation on the first item
            pendingSubscription = Observable.timer(3L, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(Predicate<Long> { autoPlayPending })
                .map(Function<Long, AnimationDrawable> {
                    // The filter above re-checks the flag on the main thread, so markMatched
                    // during the wait suppresses the hint without disposing the timer. Frames
                    // wrong_00001 to wrong_00029 show once at 33 ms each, about 957 ms in all.
                    val wrongDrawable = AnimationDrawable().apply {
                        for (i in 1..29) {
                            val name = "wrong_000${if (i < 10) "0$i" else "$i"}"
                            val resId = resources.getIdentifier(
                                name, "drawable", context.packageName
                            )
                            addFrame(resources.getDrawable(resId), 33)
                        }
                        isOneShot = true
                    }
                    return@Function wrongDrawable
                })
                .subscribe(Consumer<AnimationDrawable> { wrongDrawable ->
                    (gameParent?.getImage(detail.srcObjs[0].headPhone)!! as CourseImageView).let {
                        Rect().set(
                            it.srcRect.left.toInt(), it.srcRect.top.toInt(),
                            it.srcRect.right.toInt(), it.srcRect.bottom.toInt()
                        )
                        gameParent?.playLottie(detail.srcObjs[0].headPhone)
                        gameParent?.addWrongView(wrongDrawable, "audio_click", it.srcRect.centerX(), it.srcRect.centerY())
                        matchResult?.invoke(true, detail.srcObjs[0].id)
                    }

                })
        }
    }

    fun markMatched(action: Action) {
        autoPlayPending = false
        // Matches the item at the action's stored index; it clears the flag but leaves the timer
        // and the preference untouched.
        val src = detail.srcObjs[action.detail.index]
        gameParent?.playLottie(src.headPhone)
        matchResult?.invoke(true, src.id)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops a hint from firing after detach, when gameParent is already null.
        pendingSubscription?.dispose()
        pendingSubscription = null
    }
}
