/*
 * Runs a drag-to-match game: the user presses a source image, drags it and releases it over a
 * destination region, and each drop is checked against the action's match rules. When the view is
 * attached, it collects the source views from gameParent and starts a countdown. onDownAt,
 * onTouchMove and onTouchUp then pick, move and drop the touched view through the shared
 * currentView field. Drops go to checkMatch, which snaps the image onto a target or sends it back
 * to its srcRect, reporting either result through feedBack. playMatch replays a recorded move
 * through the same checkMatch, and the inherited bReplay flag stops sounds and keeps targets from
 * being consumed.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.orhanobut.logger.Logger
import com.github.florent37.viewanimator.ViewAnimator
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.bean.pojo.DstObjs
import com.dratavia.abc.bean.pojo.Pos
import com.dratavia.abc.bean.pojo.Size
import com.dratavia.abc.extensions.print
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.utils.SoundPlayer
import com.dratavia.abc.view.CourseImageView

/**
 * finish receives a feedback type, an info string, whether the game ended by timeout, and a score
 * level, which is -1 when there is no parent or on timeout.
 */
open class MutiMatchGame @JvmOverloads constructor(context: Context, val coursePath: String,
                                                   val action: Action, val blackPercent: Float,
                                                   isElite: Boolean = false,
                                                   feedBack: ReplayCallback?,
                                                   val finish: ((String, String, Boolean, Int) -> Unit)
                                                   ?= null) : BaseGame(context, action.detail, feedBack, isElite) {

    /**
     * Elite games clear this in init; after the first successful match it is cleared and
     * PreferenceHelper.setAction records the action.
     */
    private var showGuide: Boolean = PreferenceHelper.hasAction(action.subActionType, action.actionType)
    /**
     * Holds a copy of detail.dstObjs, so targets removed after a match leave detail's own list
     * intact.
     */
    private val dstObjs: ArrayList<DstObjs> = ArrayList(detail.dstObjs)
    private var currentView: CourseImageView? = null

    protected var matchResult: ((succ: Boolean, srcID: String) -> Unit)? = null

    init {
        if (isElite)
            showGuide = false
        tag = TAG
        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.MATCH_PARENT)
        // Only non-elite games take focus.
        isFocusable = !isElite
    }

    /**
     * Holds one entry per srcObj, in srcObjs order; an entry is null when getImage does not return
     * a CourseImageView. A view leaves the list once it matches.
     */
    private val srcViews = ArrayList<CourseImageView?>()

    companion object {
        var TAG: String = "TAG_MutiMatchGame"
            private set
        val logTag get() = TAG
    }

    override fun onTapUp(x: Float, y: Float) {
        onTouchUp(x, y)
    }

    /**
     * Only the first source view whose srcRect contains the point is taken, because of the break.
     * It becomes currentView and is enlarged before any move events arrive.
     */
    override fun onDownAt(x: Float, y: Float) {
        for (vi in srcViews) {
            if (vi == null)
                continue
            if (vi.srcRect?.contains(x, y) ?: false) {
                currentView = vi
                val srcObjs = detail.srcObjs.firstOrNull { it.id == vi.resourceID }
                // The size starts from the srcObj's bigImageSize, or 0x0 if that is missing. It is
                // then replaced by the size of the first remaining destination that a rule maps
                // this source to. Any exception keeps the srcObj size.
                var bigImageSize = Size(srcObjs?.bigImageSize?.width ?: 0f, srcObjs?.bigImageSize?.height
                        ?: 0f)
                try {
                    dstObjs.filter { ob ->
                        detail.matchRules.filter { it.src == vi.resourceID }.map { it.dst }.contains(ob.id)
                    }.firstOrNull()?.size?.let {
                        bigImageSize = it
                    }
                } catch (e: Throwable) {
                }
                // Both sides are scaled by blackboardPercent; for example, 200x100 at 1.5 gives
                // 300x150.
                currentView?.resizeImage("${coursePath}resource/${srcObjs?.bigImage}",
                                         bigImageSize.width * gameParent!!.blackboardPercent!!,
                                         bigImageSize.height * gameParent!!.blackboardPercent!!)
                // This draws the dragged image above the other sources.
                vi.bringToFront()
                break
            }
        }
    }

    override fun onTouchUp(x: Float, y: Float) {
        currentView?.apply {
            // The drop point is turned into fractions of the parent size; for example, x=540 on a
            // width of 1080 gives 0.5.
            checkMatch(resourceID, Pos(x / gameParent!!.width, y / gameParent!!.height), this) { succ: Boolean, id: String, endCenterPos: Pos, objs: DstObjs? ->

                val jsonHelper = JsonHelper().put("src", detail.srcObjs.firstOrNull { it.id == id }).put("end_center_pos", endCenterPos).put("rect", objs).put("rule", detail.matchRules.firstOrNull { it.src == id })
                if (succ) {
                    this@apply.match = true
                    if (showGuide) {
                        showGuide = false
                        PreferenceHelper.setAction(action.subActionType, action.actionType)
                    }
                    jsonHelper.put("matchType", "succ")
                    feedBack?.onReplayReport(TAG, "MATCH_REPLAY_MOVE", 0.0, jsonHelper.toJsonString())
                    // checkMatch has already removed the matched view from srcViews, so this test
                    // passes when every remaining view is marked matched, including when none
                    // remain. When dstObjs is empty, the game finishes at once.
                    if (dstObjs.isNotEmpty()) {
                        val b = srcViews.all { it?.match == true }
                        if (!b) return@checkMatch
                    }
                    val scoreLevel = gameParent?.scoreLevel ?: -1
                    finish?.invoke(detail.feedbacks.succ.type, detail.feedbacks.succ.info, false,
                                   scoreLevel)
                    // Removing the game from its parent ends all further touch handling for it.
                    gameParent?.removeView(this@MutiMatchGame)
                } else {
                    jsonHelper.put("matchType", "error")
                    feedBack?.onReplayReport(TAG, "MATCH_REPLAY_MOVE", 0.0, jsonHelper.toJsonString())
                }
            }
            currentView = null
        }
    }


    override fun onTouchMove(x: Float, y: Float) {
        currentView?.apply {
            // This centres the view under the finger; for example, x=300 with width 100 puts its
            // left edge at 250.
            this.x = x - width / 2
            this.y = y - height / 2
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        feedBack?.onReplayReport(TAG, "MATCH_REPLAY_BEGIN", 0.0, "{}")

        // On timeout, bReplay is set so later checkMatch calls play no sounds and consume no
        // targets. Unmatched views slide back to their srcRect origin, the list is emptied, and
        // finish is called with the timeout type and true.
        gameParent?.showTimeOut(detail.feedbacks.timeout.time, coursePath,
                             detail.feedbacks.countdown) {
            bReplay = true
            if (srcViews.isNotEmpty()) {
                srcViews.forEach {
                    it?.apply {
                        Logger.i("${x},${srcRect.left}")
                        if (this.x != srcRect.left)
                            ViewAnimator.animate(this).duration(500).interpolator(
                                    AccelerateInterpolator()).translationX(srcRect.left).translationY(
                                    srcRect.top).start()
                    }
                }
            }
            srcViews.clear()
            finish?.invoke(detail.feedbacks.timeout.type, "", true, -1)
        }
        // Source views are looked up only after the timeout is registered, in srcObjs order.
        val srcIds = detail.srcObjs.map { it.id }

        srcIds.forEach {
            srcViews.add(gameParent?.getImage(it) as? CourseImageView)
        }

        // The guide finger points from the first source to the first remaining target. For
        // example, pos.x 0.25 on a width of 1000 gives a left edge of 250, and a size.width of 200
        // at blackPercent 0.5 gives a right edge of 350.
        if (showGuide) {
            //显示教程
            dstObjs[0].apply {
                val x = pos.x * gameParent!!.width
                val y = pos.y * gameParent!!.height

                val frectF = RectF(x, y, x + size.width * blackPercent,
                                   y + size.height * blackPercent)
                //获取第一个目标
                gameParent?.apply {
                    showFinger(detail.srcObjs[0].id, frectF)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        srcViews.clear()
    }

    /**
     * Replays a recorded drop. It cancels the timer, enlarges the source image, and animates its
     * centre to end_center_pos over 500ms. It then runs checkMatch once the animation stops, but
     * only if gameParent is still set. A null detail reports failure at once with an empty id and
     * a default Pos.
     */
    fun playMatch(detail: ActionDetail?, finish: (succ: Boolean, srcId: String, pos: Pos, objs: DstObjs?) -> Unit) {
        if (gameParent == null)
            return
        gameParent?.cancelTimer()
        if (detail != null) {
            val image = gameParent?.getImage(detail.src.id) as CourseImageView
            image.apply {
                currentView = this
                getLocalVisibleRect(Rect())
                bringToFront()
                detail.src.apply {
                    var bigImageSize = Size(this.bigImageSize?.width ?: 0f,
                                            this.bigImageSize?.height ?: 0f)
                    // The first destination's size is used only when the source id equals its
                    // bigImage name and some destination exists.
                    if (this.id == this.bigImage && action.detail.dstObjs.isNotEmpty()) {
                        bigImageSize = action.detail.dstObjs.first().size
                    }
                    currentView?.resizeImage("${coursePath}resource/${this.bigImage}",
                                             bigImageSize.width * gameParent!!.blackboardPercent!!,
                                             bigImageSize.height * gameParent!!.blackboardPercent!!)
                }

                // Subtracting half the view size places its centre on the recorded point; for
                // example, 0.5*1000 - 100/2 = 450.
                ViewAnimator.animate(this).duration(500).interpolator(
                        AccelerateInterpolator()).translationX(
                        detail.end_center_pos.x * gameParent!!.width - this.width / 2).translationY(
                        detail.end_center_pos.y * gameParent!!.height - this.height / 2).onStop {
                    if (gameParent != null)
                        checkMatch(detail.src.id, detail.end_center_pos, this) { t, s, p, dstObj ->
                            finish(t, s, p, dstObj)
                        }
                }.start()
            }
        } else {
            finish(false, "", Pos(), null)
        }
    }

    /**
     * Every source with a rule gets one entry per rule. An entry is null when its destination has
     * already been consumed from dstObjs.
     */
    private fun checkMatch(srcId: String, endCenterPos: Pos, imageView: ImageView?,
                           result: ((succ: Boolean, srcId: String, pos: Pos, objs: DstObjs?) -> Unit)?) {
        //可能有多个区域与其匹配
        //所有匹配的都符合
        val targets = detail.matchRules.filter {
            it.src == srcId
        }.map { re ->
            dstObjs.firstOrNull { ob -> ob.id == re.dst }
        }

        // A source with no rule at all is sent back to its srcRect over 300ms, and failure is
        // reported when that animation starts.
        if (targets.isEmpty()) {
            if (!bReplay)
                SoundPlayer.playSound(SoundPlayer.noAttachSoundId!!)
            (imageView as CourseImageView).srcRect.apply {
                ViewAnimator.animate(imageView).duration(300).translationX(left).translationY(top).onStart {
                    result?.invoke(false, srcId, endCenterPos, null)
                }.start()
            }
            return
        }
        // Targets are tried in rule order. Each one is tested for the drop centre inside its
        // matchRange, then for the centre inside its own rect, then for the corner fallback below.
        // The first target that passes wins.
        for ((index, objs) in targets.withIndex()) {
            var inside = objs?.matchRange?.let { range ->
                val x = range.pos.x * gameParent!!.width
                val y = range.pos.y * gameParent!!.height
                val frectF = RectF(x, y, x + range.size.width * blackPercent, y + range.size.height * blackPercent)
                frectF.contains(endCenterPos.x * gameParent!!.width, endCenterPos.y * gameParent!!.height)
            } ?: false
            if (!inside) {
                inside = objs?.let { ob ->
                    val x = ob.pos.x * gameParent!!.width
                    val y = ob.pos.y * gameParent!!.height
                    val frectF = RectF(x, y, x + ob.size.width * blackPercent, y + ob.size.height * blackPercent)
                    frectF.contains(endCenterPos.x * gameParent!!.width, endCenterPos.y * gameParent!!.height)
                } ?: false
            }
            //中心点不在区域内时：图片半顶点落在该区域内，且顶点不落在其他区域内，也算匹配
            if (!inside) {
                // Without a matchRange, a half-corner of the image must fall inside the target
                // rect. No top corner may fall inside the rect of another target for this same
                // source.
                if (objs?.matchRange == null) {
                    if (objs != null) {
                        val x = objs.pos.x * gameParent!!.width
                        val y = objs.pos.y * gameParent!!.height
                        val frectF = RectF(x, y, x + objs.size.width * blackPercent,
                                           y + objs.size.height * blackPercent)
                        val halfInside = currentView?.halfFourPoints?.any {
                            val contains = frectF.contains(it.first, it.second)
                            "dest半顶点在目标区域内？$frectF  $it  $contains".print(javaClass.name)
                            contains
                        } ?: false
                        if (halfInside) {
                            val otherInside = targets.any { other ->
                                other != null && other.id != objs.id && run {
                                    val ox = other.pos.x * gameParent!!.width
                                    val oy = other.pos.y * gameParent!!.height
                                    val orectF = RectF(ox, oy, ox + other.size.width * blackPercent,
                                                       oy + other.size.height * blackPercent)
                                    currentView?.topFourPoints?.any {
                                        val contains = orectF.contains(it.first, it.second)
                                        "dest顶点在目标区域内？$orectF  $it $contains".print(javaClass.name)
                                        contains
                                    } ?: false
                                }
                            }
                            inside = !otherInside
                        }
                    }
                } else {
                    // With a matchRange, the half-corner test uses that range. The exclusion check
                    // runs over the matchRange of every remaining destination, not only this
                    // source's targets.
                    objs.matchRange?.let { range ->
                        val x = range.pos.x * gameParent!!.width
                        val y = range.pos.y * gameParent!!.height
                        val frectF = RectF(x, y, x + range.size.width * blackPercent,
                                           y + range.size.height * blackPercent)
                        val halfInside = currentView?.halfFourPoints?.any {
                            val contains = frectF.contains(it.first, it.second)
                            "matchRange半顶点在目标区域内？$frectF  $it  $contains".print(javaClass.name)
                            contains
                        } ?: false
                        if (halfInside) {
                            val otherInside = dstObjs.any { other ->
                                other.id != objs.id && run {
                                    val otherRange = other.matchRange
                                    val ox = otherRange.pos.x * gameParent!!.width
                                    val oy = otherRange.pos.y * gameParent!!.height
                                    val orectF = RectF(ox, oy, ox + otherRange.size.width * blackPercent,
                                                       oy + otherRange.size.height * blackPercent)
                                    currentView?.topFourPoints?.any {
                                        val contains = orectF.contains(it.first, it.second)
                                        "matchRange顶点在目标区域内？$orectF  $it $contains".print(javaClass.name)
                                        contains
                                    } ?: false
                                }
                            }
                            inside = !otherInside
                        }
                    }
                }
            }
            if (inside) {
                if (!bReplay)
                    SoundPlayer.playSound(SoundPlayer.attachSoundId!!)
                if (imageView is CourseImageView)
                    // Removing the view keeps the timeout from sliding it back, and lets the
                    // completion test in onTouchUp pass.
                    srcViews.remove(imageView)
                // The image snaps to the target's top-left over 100ms, and success is reported
                // when the animation stops.
                ViewAnimator.animate(imageView).duration(100).translationX(
                        objs!!.pos.x * gameParent!!.width).translationY(
                        objs.pos.y * gameParent!!.height).onStop {
                    result?.invoke(true, srcId, endCenterPos, objs)
                }.start()
                if (!bReplay)
                    // Outside replay the target is consumed, so later lookups for it give null.
                    dstObjs.remove(objs)
                break
            } else if (index == targets.lastIndex) {
                if (!bReplay)
                    SoundPlayer.playSound(SoundPlayer.noAttachSoundId!!)
                (imageView as CourseImageView).srcRect.apply {
                    ViewAnimator.animate(imageView).duration(300).translationX(left).translationY(
                            top).onStart {
                        // The image is set back to the size of its srcRect as it returns.
                        currentView?.resizeImage(
                                "${coursePath}resource/${currentView?.resourceID}",
                                currentView?.srcRect?.width()!!,
                                currentView?.srcRect?.height()!!)
                        result?.invoke(false, srcId, endCenterPos, null)
                    }.start()
                }
            }
        }
    }

}
