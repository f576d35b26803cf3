/*
 * Runs a drag-and-drop matching exercise: source images supplied by the parent game are dragged
 * onto destination areas, and the action's match rules decide which pairings are correct.
 * onAttachedToWindow prepares every source view, the optional done button and the countdown. Touch
 * callbacks then pick up a view (onDownAt), move it (onTouchMove) and drop it (onTouchUp), where
 * animateMatch snaps it to a destination or sends it back. After each drop, updateHighlightRect
 * outlines the next destination that still has free slots, and the done button appears once none
 * remain. evaluateCompletion, reached from the done button or the countdown, reports the result
 * through finish and then sets bReplay, while replayMove plays back recorded drops.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.github.florent37.viewanimator.ViewAnimator
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.bean.pojo.DstObjs
import com.dratavia.abc.bean.pojo.MatchRules
import com.dratavia.abc.bean.pojo.Pos
import com.dratavia.abc.bean.pojo.Size
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visibleOrInvisible
import com.dratavia.abc.extensions.marginChange
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.utils.SoundPlayer
import com.dratavia.abc.view.CourseImageView
import java.util.concurrent.TimeUnit

/**
 * Constructor values: coursePath prefixes resource file paths, and blackPercent scales every size
 * from the action data into pixels. finish receives the feedback type, the info text, whether time
 * ran out, and 1 for success, 0 for failure or -1 for timeout.
 */
open class MutiMatchGameWithDone @JvmOverloads constructor(
        context: Context, val coursePath: String,
        val action: Action,
        val blackPercent: Float, bReplay: Boolean = false, feedBack: ReplayCallback?,
        val finish: ((callbackInfo: String, jsonWrittenInfo: String,
                      isTimeOut: Boolean, isSucc: Int) -> Unit)? = null
) : BaseGame(context, action.detail, feedBack, bReplay) {

    /**
     * Callback slot reachable only through getMatchResult and setMatchResult; nothing in this
     * class invokes it.
     */
    private var matchResult: ((Boolean, String) -> Unit)? = null
    /**
     * View currently being dragged: set in onDownAt, moved by onTouchMove and cleared in
     * onTouchUp; while it is null, touches move nothing.
     */
    private var imgView: CourseImageView? = null

    /**
     * Shallow copy of the destination list, so its elements are the same objects as in
     * detail.dstObjs; used for the guiding finger and to rebind views' matchDstObjs.
     */
    private val destObjs = ArrayList(detail.dstObjs)

    /**
     * Pixel rectangle drawn by onDraw around the next destination that still has free slots; all
     * four edges at zero means every destination is full, and that zero left edge is the signal
     * that shows the done button.
     */
    private val highlightRect = RectF()
    /**
     * One entry per source object, in detail.srcObjs order; an entry is null when the parent's
     * image for that id is not a CourseImageView, which is why every use null-checks it.
     */
    private val matchedImgViews = ArrayList<CourseImageView?>()
    private val mPaint = Paint()

    /**
     * Starts from whether PreferenceHelper has recorded this action type; it is cleared on the
     * first touch or the first snap and is never used in replay.
     */
    private var showFinger = PreferenceHelper.hasAction(action.subActionType, action.actionType)

    init {
        if (bReplay) {
            showFinger = false
        }
        tag = TAG_MutiMatchGame
        // -1 is MATCH_PARENT for both sides, so this view covers the parent and receives touches
        // anywhere on it.
        layoutParams = RelativeLayout.LayoutParams(-1, -1)
        // Replay views take no focus because their moves come from replayMove, not from the user.
        isFocusable = !bReplay
    }

    fun getRect(): RectF = highlightRect
    fun getPaint(): Paint = mPaint

    companion object {
        /**
         * Tag used for this view and for replay reports; logTag and tag both return it.
         */
        var TAG_MutiMatchGame = "TAG_MutiMatchGame"
            private set
        val logTag get() = TAG_MutiMatchGame
        val tag get() = TAG_MutiMatchGame
    }

    /**
     * Handles a tap with no drag. A view that already has a destination is dropped at the center
     * of its source rectangle, which normally sends it home. An unplaced view is dropped at the
     * highlight center, so it snaps into the destination currently outlined.
     */
    override fun onTapUp(x: Float, y: Float) {
        imgView?.let {
            val centerX: Float
            val centerY: Float
            if (it.matchDstObjs != null) {
                centerX = it.srcRect.centerX()
                centerY = it.srcRect.centerY()
            } else {
                centerX = highlightRect.centerX()
                centerY = highlightRect.centerY()
            }
            this@MutiMatchGameWithDone.onTouchUp(centerX, centerY)
        }
    }

    override fun onDownAt(x: Float, y: Float) {
        // The first touch ends the finger guide and stores that it was seen, so later sessions
        // start with showFinger false.
        if (showFinger) {
            gameParent?.cancelTimer()
            showFinger = false
            PreferenceHelper.setAction(action.subActionType, action.actionType)
        }

        // Picks the first listed view whose current bounds contain the touch; it switches to its
        // destination-sized image and is raised so it draws above the other sources while dragged.
        for (v in matchedImgViews) {
            if (v != null && v.currentRect?.contains(x, y) == true) {
                imgView = v
                imgView?.applyDstImageSize()
                v.bringToFront()
                break
            }
        }
    }


    /**
     * x and y are pixels within the parent; dividing by its size gives the 0..1 position
     * animateMatch expects. For example, x 540 on a 1080-wide parent gives 0.5.
     */
    override fun onTouchUp(x: Float, y: Float) {
        // customDispatch is held true while the drop is handed to animateMatch and is reset
        // afterwards, including when no view was picked up.
        customDispatch = true
        imgView?.apply {

            animateMatch(resourceID, Pos(x / gameParent!!.width, y / gameParent!!.height),
                    imgView!!) { bSucc, idsrc, endCenterPos, dstObjs ->

                val src = detail.srcObjs.firstOrNull { it.id == idsrc }
                val rule = detail.matchRules.firstOrNull { it.src == idsrc }
                // This callback runs after the snap or return animation stops; it records the
                // source, drop center, chosen destination and this source's rule as one replay
                // move.
                feedBack?.onReplayReport(TAG_MutiMatchGame, "MATCH_DONE_REPLAY_MOVE", 0.0,
                        JsonHelper().put("src", src)
                                .put("end_center_pos", endCenterPos)
                                .put("rect", dstObjs)
                                .put("rule", rule)
                                .toJsonString())

                var wrongWordsSubmit = gameParent
                        ?.findViewWithTag<WrongWordsSubmit>("wws_tv")
                if (wrongWordsSubmit != null) {
                    // The done button is toggled according to whether the highlight has been
                    // cleared, which animateMatch does through updateHighlightRect just before
                    // calling back.
                    wrongWordsSubmit.visibleOrInvisible(highlightRect.left == 0f)
                    if (highlightRect.left == 0f) {
                        wrongWordsSubmit.bringToFront()
                    }
                }

            }

            // Cleared at once rather than in the callback, so further move events no longer drag
            // the dropped view while it animates.
            imgView = null
            customDispatch = false
        }
        if (imgView == null) {
            customDispatch = false
        }
    }

    override fun onTouchMove(x: Float, y: Float) {
        imgView?.let {
            // Keeps the view centered under the finger by offsetting half its width and height.
            it.x = x - it.width / 2
            it.y = y - it.height / 2
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Setting the color to opaque green also restores full alpha, which the fill pass below
        // leaves at 0x50 on this shared paint.
        mPaint.apply {
            color = Color.GREEN
            strokeWidth = (density * 1.5).toFloat()
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        // Draws the outline first, then the same rectangle again as a translucent fill.
        canvas?.drawRect(highlightRect, mPaint)

        mPaint.apply {
            style = Paint.Style.FILL
            alpha = 0x50
        }
        canvas?.drawRect(highlightRect, mPaint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A replay session gets one BEGIN event here and one MOVE event per drop from onTouchUp.
        feedBack?.onReplayReport(TAG_MutiMatchGame, "MATCH_DONE_REPLAY_BEGIN", 0.0, "{}")
        // When the countdown expires, the board is evaluated; evaluateCompletion treats this as a
        // timeout unless the done button is visible.
        gameParent?.showTimeOut(detail.feedbacks.timeout.time,
                coursePath, detail.feedbacks.countdown) {
            evaluateCompletion()
        }

        detail.srcObjs.forEach {
            val iv = gameParent?.getImage(it.id) as? CourseImageView

            // The destination-sized image defaults to the source's big image size, or 0 when that
            // is absent. The lookup below replaces it with the size of the first destination that
            // any rule pairs with this view.
            var size = Size(it.bigImageSize?.width ?: 0f, it.bigImageSize?.height ?: 0f)

            // Failures while looking up that size are swallowed, leaving the default size in
            // place.
            try {
                detail.matchRules.filter { mr ->
                    if (mr.src == iv?.resourceID) {
                        return@filter true
                    }
                    return@filter false
                }.map { mr ->
                    return@map mr.dst
                }.let { rightIds ->
                    destObjs.filter { dos ->
                        if (rightIds.contains(dos.id)
                        ) {
                            return@filter true
                        }
                        return@filter false
                    }.apply {
                        firstOrNull()?.size?.apply {
                            size = this
                        }
                    }
                }
            } catch (ex: Throwable) {
            }

            // Sizes are scaled by blackPercent: a destination of 200 x 100 with blackPercent 0.5
            // gives a 100 x 50 dragged image.
            iv?.apply {
                dstImageSize = CourseImageView.ImageAndrSize(coursePath + ("resource/" + it.bigImage),
                        size.width
                                * blackPercent,
                        size.height * blackPercent)
            }

            // The source size is the view's original source rectangle, so applySrcImageSize
            // restores its starting look when it returns home.
            iv?.apply {
                srcImageSize = CourseImageView.ImageAndrSize(coursePath + ("resource/" + resourceID),
                        srcRect.width(), srcRect.height())
            }

            // Added even when null, so the list keeps one slot per source object.
            matchedImgViews.add(iv)
            iv?.apply {
                // A view that already carries a destination is pointed at the entry with the same
                // id. It then refers to the same object as the detail.dstObjs element, matching
                // the == comparisons made against those elements in animateMatch and
                // resetUnmatchedViews.
                matchDstObjs?.apply {
                    matchDstObjs = this@MutiMatchGameWithDone.destObjs.firstOrNull {
                        it.id == this@apply.id
                    }
                }
            }

        }

        // The guide points from the first source to the first destination. That destination's
        // pixel bounds are its normalized position times the parent size, extended by its scaled
        // size.
        if (showFinger) {//show finger
            destObjs[0].let {
                var boundsForeImage = RectF(
                        it.pos.x * gameParent!!.width,
                        it.pos.y * gameParent!!.height,
                        it.pos.x * gameParent!!.width + it.size.width * blackPercent,
                        it.pos.y * gameParent!!.height + it.size.height * blackPercent
                )
                gameParent?.showFinger(detail.srcObjs[0].id, boundsForeImage)
            }
        }

        // The done button exists only when the action defines one; other code finds it by the tag
        // wws_tv, and its position is normalized like all other positions.
        if (detail.doneButton != null) {
            val wordsSubmit = WrongWordsSubmit(context)

            gameParent?.addViewWithTag(wordsSubmit, "wws_tv")
            wordsSubmit.let {
                it.x = detail.doneButton.pos.x * gameParent!!.width
                it.y = detail.doneButton.pos.y * gameParent!!.height
                it.marginChange(bottom = 0, width = detail.doneButton.size.width
                        * blackPercent, height = detail.doneButton.size.height
                        * blackPercent)

                if (!bReplay)
                    // Clicks are throttled to one per second; replays attach no click listener.
                    it.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
                        wordsSubmit.markDone()
                        evaluateCompletion()
                    }
            }

        }
        // Sets the first outline before any drop.
        updateHighlightRect()

    }

    /**
     * Scores the board. When the done button is visible, the submission is judged; otherwise every
     * view is sent home and a timeout is reported. Setting bReplay at the end makes any later call
     * skip finish.
     */
    private fun evaluateCompletion() {
        gameParent?.scoreLevel
        var wrongWordsSubmit = gameParent?.findViewWithTag<View>("wws_tv")
        if (wrongWordsSubmit != null && wrongWordsSubmit.visibility == View.VISIBLE) {

            wrongWordsSubmit.gone()

            // Only views whose id is a source in some rule are checked, and each must have match
            // set. Wrong placements (match false) therefore fail the check, while an empty set
            // passes.
            val allMatchedViews = matchedImgViews.filter {
                if (detail.matchRules.map { mr -> mr.src }.contains(it?.resourceID)) {
                    return@filter true
                }
                return@filter false
            }.run {
                all {
                    it?.match == true
                }
            }

            if (!allMatchedViews) {
                // restoreOption 1 sends only the wrong or unplaced views home and keeps the
                // correct ones; 2 clears every view; any other value leaves the board as it is.
                when (detail.restoreOption) {
                    1 -> {
                        matchedImgViews.filter { it != null && !it.match }
                                .forEach {
                                    it?.matchDstObjs = null
                                    it?.srcRect!!.run {
                                        ViewAnimator.animate(it)
                                                .duration(300L)
                                                .translationX(left)
                                                .translationY(top)
                                                .onStart { it.applySrcImageSize() }
                                                .start()

                                    }
                                }
                    }
                    2 -> {

                        matchedImgViews.forEach {
                            it?.srcRect!!.apply {

                                it.matchDstObjs = null
                                it.match = false

                                ViewAnimator.animate(it)
                                        .duration(300L)
                                        .translationX(left)
                                        .translationY(top)
                                        .onStart { it.applySrcImageSize() }
                                        .start()

                            }
                        }
                    }
                }
            }

            // Replays never call finish; live play reports success with 1 or failure with 0, with
            // isTimeOut false.
            if (!bReplay) {
                if (allMatchedViews) {

                    finish?.let {
                        return@let (it(detail.feedbacks.succ.type, detail.feedbacks.succ.info, false, 1))
                    }
                } else {
                    finish?.let {
                        return@let (it(detail.feedbacks.fail.type, detail.feedbacks.fail.info, false, 0))
                    }
                }
            }

        } else {

            // Reached when no done button exists, or when it is hidden because some destination
            // still has free slots; the live board is reset and finish gets the timeout type with
            // -1.
            if (!bReplay) {
                matchedImgViews.forEach {
                    // A failure for one view, such as a null entry hitting the !! check, is
                    // swallowed so the other views still go home.
                    try {
                        it?.srcRect!!.apply {

                            it.matchDstObjs = null
                            it.match = false

                            ViewAnimator.animate(it)
                                    .duration(300L)
                                    .translationX(left)
                                    .translationY(top)
                                    .onStart { it.applySrcImageSize() }
                                    .start()

                        }
                    } catch (e: Throwable) {
                    }
                }
                finish?.let {
                    return@let (it(detail.feedbacks.timeout.type, "", true, -1))
                }
            }

        }

        // Marks the game as finished, so any later evaluation skips finish and the timeout reset.
        bReplay = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the view references when the game leaves the window; picks after this find
        // nothing.
        matchedImgViews.clear()
    }

    /**
     * Replays one recorded drop. The source named in detail is raised, given its destination size,
     * and flown over 500 ms so its center lands on the recorded end position. It is then matched
     * exactly like a live drop, and the done button is updated before finish is called. A null
     * detail calls finish at once with false, an empty id and a default Pos.
     */
    fun replayMove(detail: ActionDetail?, finish: (b: Boolean, id: String, dragEnd: Pos, rect: DstObjs?) -> Unit) {
        if (gameParent == null) {
            return
        }


        gameParent?.cancelTimer()

        if (detail != null) {
            (gameParent?.getImage(detail.src.id) as? CourseImageView)?.apply {
                bringToFront()
                applyDstImageSize()
                //move to dragend
                ViewAnimator.animate(this)
                        .duration(500)
                        .interpolator(AccelerateInterpolator())
                        .translationX(detail.end_center_pos.x * gameParent!!.width - this.width / 2)
                        .translationY(detail.end_center_pos.y * gameParent!!.height - this.height / 2)
                        .onStop {
                            // The parent can be gone by the time the flight ends; then neither
                            // matching nor finish runs.
                            if (gameParent != null) {
                                animateMatch(detail.src.id, detail.end_center_pos, this@apply) { b, s, pos, dstobs ->
                                    var wrongWordsSubmit = gameParent?.findViewWithTag<WrongWordsSubmit>("wws_tv")
                                    if (wrongWordsSubmit != null) {
                                        wrongWordsSubmit.visibleOrInvisible(highlightRect.left == 0f)
                                        if (highlightRect.left == 0f) {
                                            wrongWordsSubmit.bringToFront()
                                        }
                                    }

                                    finish(b, s, pos, dstobs)
                                }
                            }
                        }
                        .start()
            }
        } else {
            finish(false, "", Pos(), null)
        }
    }

    /**
     * Groups rules by destination in order of first appearance and outlines the first destination
     * whose attached-view count differs from its rule count, padded by density on each side.
     * Counting uses matchDstObjs, so wrong placements fill slots too. Example: with rules A→d1,
     * B→d1, C→d2, two views on d1 and none on d2, the outline goes to d2. Once d2 also has one
     * view, the loop reaches the group whose last source is the last rule's source and zeroes the
     * rectangle.
     */
    private fun updateHighlightRect() {
        gameParent?.let { parent ->

            val matchGroup = LinkedHashMap<String, MutableList<MatchRules>>()
            detail.matchRules.forEach { matchGroup.getOrPut(it.dst, { ArrayList() }).add(it) }

            for ((key, value) in matchGroup) {
                if (value.size != matchedImgViews.filter { it?.matchDstObjs?.id == key }.size) {

                    detail.dstObjs.firstOrNull {
                        it.id == key
                    }?.apply {
                        highlightRect.left = pos.x * parent.width - density
                        highlightRect.top = pos.y * parent.height - density
                        highlightRect.right = pos.x * parent.width + size.width * blackPercent + density
                        highlightRect.bottom = pos.y * parent.height + size.height * blackPercent + density
                    }

                    // Returning at the first unfilled destination stops later groups from clearing
                    // the outline.
                    invalidate()
                    return
                }
                if (value.last().src == detail.matchRules.last().src) {
                    highlightRect.left = 0f
                    highlightRect.top = 0f
                    highlightRect.right = 0f
                    highlightRect.bottom = 0f
                    invalidate()
                }
            }

        }
    }

    /**
     * Decides where a drop at pos, normalized to the parent, ends up. Candidates are destinations
     * that are not yet full and whose rectangle or optional matchRange contains the drop. The
     * first candidate this source has a rule for gets a correct snap; if there is none, the last
     * candidate gets a wrong snap; with no candidate at all, the view flies back home. Each branch
     * refreshes the highlight and then calls end once its animation stops.
     */
    private fun animateMatch(id: String, pos: Pos, imageView: ImageView?,
                             end: ((b: Boolean, id: String, dragEnd: Pos, rect: DstObjs?) -> Unit)?) {

        // targets whose area contains the drop point and that still accept more sources
        val dstList = ArrayList<DstObjs>().apply {
            for (objsDst in detail.dstObjs) {
                // A destination is full when the views attached to it, excluding the one being
                // dropped, equal the number of rules targeting it; for example, two rules and one
                // other view leave it open.
                val notFull = matchedImgViews.filter {
                    if (it !== imageView && it?.matchDstObjs == objsDst) {
                        return@filter true
                    }
                    return@filter false
                }.size != detail.matchRules.filter {
                    if (it.dst == objsDst.id) {
                        return@filter true
                    }
                    return@filter false
                }.size
                if (((objsDst.matchRange?.run {
                            return@run RectF(this.pos.x * gameParent!!.width,
                                    this.pos.y * gameParent!!.height, this.pos.x * gameParent!!.width + this.size.width * blackPercent,
                                    this.pos.y * gameParent!!.height + this.size.height * blackPercent).contains(pos.x * gameParent!!.width, pos.y * gameParent!!.height)

                        } ?: false) || RectF(objsDst.pos.x * gameParent!!.width,
                                objsDst.pos.y * gameParent!!.height, objsDst.pos.x * gameParent!!.width + objsDst.size.width * blackPercent,
                                objsDst.pos.y * gameParent!!.height + objsDst.size.height * blackPercent).contains(pos.x * gameParent!!.width, pos.y * gameParent!!.height))
                        && notFull) {
                    add(objsDst)
                }

            }
        }

        if (dstList.isNotEmpty()) {

            dstList.forEach { objs->

            if (matchedImgViews.filter {
                        if (it !== imageView && it?.matchDstObjs == objs) {
                            return@filter true
                        }
                        return@filter false
                    }.size != (detail.matchRules.filter {
                        if (it.dst == objs.id) {
                            return@filter true
                        }
                        return@filter false
                    }.size)) {

                // A correct pairing means some rule maps this view's id to this destination.
                if (detail.matchRules.filter {
                            if (it.src == (imageView as CourseImageView).resourceID) {
                                return@filter true
                            }
                            return@filter false
                        }.map {
                            it.dst
                        }.contains(objs.id)) {

                    // Over 100 ms the view's translation moves to the destination's top-left pixel
                    // position; match and matchDstObjs are written immediately, before the
                    // animation ends.
                    SoundPlayer.playSound(SoundPlayer.attachSoundId!!)
                    ViewAnimator.animate(imageView)
                            .duration(100)
                            .translationX(objs.pos.x * gameParent!!.width)
                            .translationY(objs.pos.y * gameParent!!.height)
                            .onStop {
                                updateHighlightRect()
                                end?.invoke(true, id, pos, objs)
                            }
                            .start()

                    (imageView as CourseImageView).apply {
                        match = true
                        matchDstObjs = objs
                    }

                    if (showFinger) {
                        showFinger = false
                        PreferenceHelper.setAction(action.subActionType, action.actionType)
                    }


                    // Returns so that no later candidate can override the correct snap.
                    return
                }

            }

            // Reached on the last candidate only when no candidate accepted this source; the view
            // still takes a slot, but it is marked wrong and will fail evaluateCompletion.
            if (objs == dstList.last()) {
                SoundPlayer.playSound(SoundPlayer.attachSoundId!!)
                ViewAnimator.animate(imageView)
                        .duration(100)
                        .translationX(objs.pos.x * gameParent!!.width)
                        .translationY(objs.pos.y * gameParent!!.height)
                        .onStop {
                            updateHighlightRect()
                            end?.invoke(true, id, pos, objs)
                        }
                        .start()
                (imageView as CourseImageView).apply {
                    match = false
                    matchDstObjs = objs
                }

                if (showFinger) {
                    showFinger = false
                    PreferenceHelper.setAction(action.subActionType, action.actionType)
                }


            }

        }   }else{

            (imageView as CourseImageView).apply {
                // With no candidate, the view is detached and marked unmatched before flying home,
                // freeing any slot it held; end then receives false and a null destination.
                match = false
                matchDstObjs = null
            }

            SoundPlayer.playSound(SoundPlayer.noAttachSoundId!!)

            imageView.srcRect.run {
                ViewAnimator.animate(imageView)
                        .duration(300L)
                        .translationX(left)
                        .translationY(top)
                        .onStart { imageView.applySrcImageSize() }
                        .onStop {
                            updateHighlightRect()
                            end?.invoke(false, id, pos, null)
                        }
                        .start()
            }

        }

    }

    /**
     * Shows the answer. It clears the outline on the next frame and detaches every present view
     * that is not correctly matched. Views with no rule are sent home; each other view goes home
     * first and then onto every still-open destination its rules name, at 800 ms per leg.
     */
    fun resetUnmatchedViews() {

        post {
            highlightRect.left = 0f
            highlightRect.top = 0f
            highlightRect.right = 0f
            highlightRect.bottom = 0f
            invalidate()
        }

        matchedImgViews.filter {
            if (it != null && !it.match) {
                return@filter true
            }
            return@filter false
        }.map {
            it?.matchDstObjs = null
            it
        }.forEach { view ->
            detail.matchRules.filter { mr ->
                if (mr.src == view?.resourceID) {
                    return@filter true
                }
                return@filter false
            }.size.run {
                // A view that is a source in no rule has nowhere to go, so it only returns home.
                if (this == 0) {
                    view?.srcRect!!.run {
                        ViewAnimator.animate(view)
                                .duration(800L)
                                .onStart { view.applySrcImageSize() }
                                .translationX(left)
                                .translationY(top)
                                .start()

                    }
                    return@forEach
                }
            }

            for (objsDst in detail.dstObjs) {
                detail.matchRules.filter {
                    if (it.dst == objsDst.id) {
                        return@filter true
                    }
                    return@filter false
                }.map {
                    it.src
                }.let { srcIds ->
                    if (srcIds.contains(view?.resourceID)) {

                        detail.matchRules.filter {
                            if (it.dst == objsDst.id) {
                                return@filter true
                            }
                            return@filter false
                        }.size.let { ruleCount ->
                            if (ruleCount != (matchedImgViews.filter {
                                        if (it?.matchDstObjs == objsDst) {
                                            return@filter true
                                        }
                                        return@filter false
                                    }.size)) {

                                view?.srcRect!!.let { rect ->
                                    objsDst.apply {
                                        val dstX = pos.x * gameParent!!.width
                                        val dstY = pos.y * gameParent!!.height

                                        ViewAnimator.animate(view)
                                                .duration(800L)
                                                .onStart { view.applySrcImageSize() }
                                                .translationX(rect.left)
                                                .translationY(rect.top)
                                                .thenAnimate(view)
                                                .duration(800L)
                                                .onStart { view.applyDstImageSize() }
                                                .translationX(dstX)
                                                .translationY(dstY)
                                                .start()

                                    }
                                }

                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Public entry point for evaluating the board from outside, with the same behavior of skipping
     * finish once bReplay is set.
     */
    fun checkCompletion() {
        evaluateCompletion()
    }


    /**
     * Accessors for the stored matchResult callback, for subclasses.
     */
    protected fun getMatchResult(): (((Boolean, String) -> Unit))? {
        return matchResult
    }

    protected fun setMatchResult(matchResult: (((Boolean, String) -> Unit))?) {
        this.matchResult = matchResult
    }

}
