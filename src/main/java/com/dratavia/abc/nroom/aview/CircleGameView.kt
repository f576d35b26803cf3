/*
 * Turns touch input into a closed outline and judges it against the images listed in
 * detail.srcObjs. onDownAt starts a fresh stroke. onTouchMove and addPoint extend both the drawn
 * Path, in view pixels, and the points list, as board fractions. onTouchUp closes the path, fills
 * it into a Region and counts each image's viewPoints inside it. The points go out through
 * feedBack as linepoints, and animatePath feeds such a list back through addPoint, so a replay
 * draws and reports the same shape. path and points are shared state, cleared on every new stroke
 * or replay.
 */
package com.dratavia.abc.nroom.aview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Region
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.Pos
import com.dratavia.abc.extensions.setListener
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.view.CourseImageView

/**
 * 圈图: the child draws a line around one of the source images. The image holding the most of its
 * grid points inside the drawn outline is the one circled, and its id goes to finish as the info.
 */
class CircleGameView(
    context: Context, val action: Action, replay: Boolean, feedBack: ReplayCallback?,
    val finish: ((type: String, info: String, isGuide: Boolean, scoreLevel: Int) -> Unit)?
) : BaseGame(context, action.detail, feedBack, replay) {

    /**
     * Used as the view's tag and as the first argument of every replay report.
     */
    companion object {
        const val TAG = "TAG_CircleGameView"
    }

    /**
     * With the primary constructor both stay null, so only finish reports the outcome; the
     * secondary constructor passes null for finish, so only block does.
     */
    private var filterCallback: ((ReplayCallback?, String) -> Unit)? = null
    private var block: ((id: String, type: String, info: String, score: Int) -> Unit)? = null

    /**
     * filterCallback runs when an outline circles no image; block gets the circled image id.
     */
    constructor(
        context: Context, action: Action, replay: Boolean, filterCallback: ((ReplayCallback?, String) -> Unit)?,
        callback: ReplayCallback?, block: (id: String, type: String, info: String, score: Int) -> Unit
    ) : this(context, action, replay, callback, null) {
        this.filterCallback = filterCallback
        this.block = block
    }

    /**
     * path holds pixel coordinates for drawing and for the Region test; points holds the same
     * stroke as fractions of gameParent's size.
     */
    private val path = Path()
    private val points = ArrayList<Pos>()
    private val paint = Paint().apply {
        isAntiAlias = true
        color = Color.RED
        style = Paint.Style.STROKE
        // Four density-independent pixels converted to pixels, e.g. 12 px at density 3.
        strokeWidth = 4 * resources.displayMetrics.density
    }

    init {
        tag = TAG
        // Fills the parent so that touches anywhere on the board reach this view.
        layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Recomputed on every read. Ids whose image gameParent cannot find are dropped, and with no
     * gameParent the list is empty.
     */
    private val images: List<CourseImageView>
        get() = detail.srcObjs.mapNotNull { gameParent?.getCourseImage(it.id) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Marks each source image as one that can be circled; this runs again on every attach.
        images.forEach { it.canCircle = true }
        feedBack?.onReplayReport(TAG, "CIRCLE_REPLAY_BEGIN", 0.0, "{}")
    }

    /**
     * A new press throws away the previous outline, so only the last stroke is judged.
     */
    override fun onDownAt(x: Float, y: Float) {
        path.reset()
        points.clear()
        addPoint(x, y)
    }

    /**
     * A tap goes through the same judging as a drag, with the down point and the up point as its
     * outline.
     */
    override fun onTapUp(x: Float, y: Float) {
        onTouchUp(x, y)
    }

    override fun onTouchMove(x: Float, y: Float) {
        addPoint(x, y)
    }

    override fun onTouchUp(x: Float, y: Float) {
        addPoint(x, y)
        // Closing joins the last point back to the first, so an open curve is judged as if its
        // ends met.
        path.close()
        feedBack?.onReplayReport(TAG, "CIRCLE_REPLAY_DRAWLINE", 0.0, JsonHelper().put("linepoints", points).toJsonString())
        // setPath clips the filled outline to the view's bounds, so the Region covers the enclosed
        // area and not just the stroke.
        val region = Region().apply { setPath(path, Region(0, 0, width, height)) }
        // Each image's viewPoints are tested one by one and the count is stored on the image; for
        // example, 7 of 20 points inside gives inCiralePoints 7.
        images.forEach { image -> image.inCiralePoints = image.viewPoints.count { region.contains(it.x.toInt(), it.y.toInt()) } }
        // Images with no point inside are left out. Among the rest the highest count wins, and on
        // a tie maxByOrNull keeps the first in srcObjs order.
        val circled = images.filter { it.inCiralePoints > 0 }.maxByOrNull { it.inCiralePoints }
        // When no image is circled, the stroke is sent to filterCallback and erased, and neither
        // finish nor block runs.
        if (circled == null) {
            filterCallback?.invoke(feedBack, JsonHelper().put("linepoints", points).toJsonString())
            path.reset()
            invalidate()
            return
        }
        // -1 stands in for a missing gameParent.
        val scoreLevel = gameParent?.scoreLevel ?: -1
        // finish gets the circled image's resourceID as its info instead of the succ info; block
        // gets both.
        finish?.invoke(detail.feedbacks.succ.type, circled.resourceID, false, scoreLevel)
        block?.invoke(circled.resourceID, detail.feedbacks.succ.type, detail.feedbacks.succ.info, scoreLevel)
    }

    private fun addPoint(x: Float, y: Float) {
        // The first point starts a subpath; each later point adds a straight segment.
        if (points.isEmpty()) path.moveTo(x, y) else path.lineTo(x, y)
        // Reported as fractions of the board, as animatePath reads them back.
        points.add(Pos(x / (gameParent?.width ?: 1), y / (gameParent?.height ?: 1)))
        invalidate()
    }

    /**
     * Redraws a recorded outline point by point over offsetTime seconds, then calls finish.
     */
    fun animatePath(linepoints: List<Pos>, offsetTime: Float, finish: () -> Unit) {
        // Without a gameParent the fractions cannot be scaled back, so nothing runs, finish
        // included.
        val board = gameParent ?: return
        path.reset()
        points.clear()
        // The animated value is how many points should be drawn by now. The loop catches up on
        // points skipped between frames; for example, a jump from 3 to 6 adds points 3, 4 and 5.
        ValueAnimator.ofInt(0, linepoints.size).apply {
            // A negative offset becomes a duration of zero.
            duration = (offsetTime.coerceAtLeast(0f) * 1000).toLong()
            addUpdateListener {
                while (points.size < it.animatedValue as Int) {
                    val pos = linepoints[points.size]
                    addPoint(pos.x * board.width, pos.y * board.height)
                }
            }
            // finish is registered on the animator through setListener.
            setListener { finish() }
            start()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The outline is drawn over whatever the superclass draws.
        canvas?.drawPath(path, paint)
    }
}
