/*
 * Runs a card-matching game inside its parent view. When the view is attached, it adds a CardView
 * to the parent for each entry in detail.cards and starts the countdown. It then previews every
 * card with a flip to the back and back to the front before taps are accepted. Live taps from
 * onTapUp and replayed taps from tapAt both go through handleTap. handleTap reports the tap, flips
 * the card and pairs it with the one pending selectedCard. Matched pairs leave cardViews, and when
 * that list is empty the finish callback reports success with the parent's score level.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.Pos
import com.dratavia.abc.nroom.other.CardView
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.utils.JsonHelper
import java.io.File

class FlipFlopGame @JvmOverloads constructor(
        context: Context,
        val coursePath: String,
        action: Action,
        replay: Boolean,
        feedBack: ReplayCallback?,
        val finish: (type: String, errText: String, timeout: Boolean, score: Int) -> Unit
) : BaseGame(context, action.detail, feedBack, replay) {

    /**
     * Card already turned to its back and waiting for a partner; null when no card is pending.
     */
    private var selectedCard: CardView? = null

    /**
     * Becomes true when the first card finishes its preview flip sequence.
     */
    private var canInteract = false

    /**
     * Cards still in play; matched cards are removed, so an empty list means the round is won.
     */
    private val cardViews = arrayListOf<CardView>()

    init {
        setTag("FlipFlopGame")
        layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    }

    override fun onTapUp(x: Float, y: Float) {
        handleTap(x, y)
    }

    override fun onDownAt(x: Float, y: Float) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        detail.cards?.forEach {
            // Without a parent, the size falls back to 0 by 0 and the blackboard fraction falls
            // back to 1f.
            val cardView = CardView(context, it, gameParent?.width
                    ?: 0, gameParent?.height ?: 0, gameParent?.blackboardPercent
                    ?: 1f, coursePath)
            cardViews.add(cardView)
            gameParent?.addView(cardView)
        }
        // On timeout the game reports timeout true with score -1, but not during replay.
        gameParent?.showTimeOut(detail.feedbacks.timeout.time, coursePath, detail.feedbacks.countdown) {
            if (!bReplay) {
                finish(detail.feedbacks.timeout.type, "", true, -1)
            }
        }
        // The preview flips each card to its back over 500 ms, then to its front over 1500 ms.
        cardViews.forEach { card ->
            card.flipToBack(500L) { it ->
                it.flipToFront(1500L) {
                    canInteract = true
                }
            }
        }
    }

    private fun handleTap(x: Float, y: Float) {
        // Taps are ignored before the preview ends, and whenever any card in play does not report
        // isAnimating.
        if (!canInteract || !cardViews.all { it.isAnimating() }) {
            return
        }
        // Only the first card whose rect contains the point reacts; taps that miss every card are
        // dropped.
        val tapCard = cardViews.firstOrNull { it.rectF.contains(x, y) } ?: return
        if (!bReplay) {
            // The tap point is stored as fractions of the parent size, the form tapAt expects; for
            // example, x 300 on a width of 1200 becomes 0.25.
            feedBack?.onReplayReport("FlipFlopGame", "PURBLE_REPLAY_TAP", 0.0,
                    JsonHelper()
                            .put("tapPoint", Pos(x / gameParent!!.width, y / gameParent!!.height))
                            .put("id", tapCard.cardId)
                            .toJsonString()
            )
        }
        if (tapCard.isAnimating()) {
            // Tapping a card that is already turned flips it back to the front and drops the
            // selection.
            if (tapCard.isFlipped()) {
                tapCard.flipToFront {
                    selectedCard = null
                }
            } else {
                if (gameParent?.isMute() == false) {
                    AudioPlayer2.getLazyInstance().playFile(File("${coursePath}resource/audio/${tapCard.cardAudio}"), false)
                }
                tapCard.flipToBack { it ->
                    if (selectedCard == null) {
                        // This is the first card of a pair, so it is only remembered until a
                        // second one is turned.
                        selectedCard = tapCard
                        return@flipToBack
                    }
                    val selected = selectedCard ?: return@flipToBack
                    // Two cards match when the first rule of either card points at the other one
                    if (detail.matchRules.firstOrNull { it.src == tapCard.cardId }?.dst == selected.cardId
                            || detail.matchRules.firstOrNull { it.src == selected.cardId }?.dst == tapCard.cardId) {
                        // Removing both cards keeps later taps off them and drives the empty check
                        // below.
                        cardViews.remove(selected)
                        cardViews.remove(tapCard)
                        if (cardViews.isEmpty()) {
                            // The score falls back to -1 when there is no parent.
                            val score = gameParent?.scoreLevel ?: -1
                            if (!bReplay) {
                                finish(detail.feedbacks.succ.type, detail.feedbacks.succ.info, false, score)
                            }
                        }
                        selectedCard = null
                    } else {
                        // On a mismatch, both cards turn back to the front over 500 ms and the
                        // selection is cleared.
                        tapCard.flipToFront(500L)
                        selected.flipToFront(500L)
                        selectedCard = null
                    }
                }
            }
        }
    }

    override fun onTouchUp(x: Float, y: Float) {
    }

    override fun onTouchMove(x: Float, y: Float) {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cardViews.clear()
        selectedCard = null
    }

    companion object {
    }

    fun tapAt(pos: Pos) {
        // Scales the stored fractions back to pixels; for example, 0.25 of a width of 1200 gives
        // 300.
        val x = pos.x * gameParent!!.width
        val y = pos.y * gameParent!!.height
        handleTap(x, y)
    }
}
