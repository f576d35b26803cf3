/*
 * Runs a letter-tracing exercise in which ordered groups of checkpoints are loaded from a course
 * file and drawn as circles, and the learner must stroke through each group's points in order, one
 * group after another. A touch-down picks the group being traced, moves mark the checkpoints hit
 * and number them in hit order, and lifting reports the stroke's points to the feedback callback.
 * The lift then checks that order and clears the failed group and every later one. Once every
 * checkpoint is selected, the letter is marked successful and finish is called, while replayLine
 * feeds recorded points back in as synthetic touch events.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.widget.RelativeLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.Letters
import com.dratavia.abc.bean.pojo.Pos
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.utils.JsonHelper
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class FacsimileGame(
    context: Context, action: Action, val blackboardPercent: Float,
    val letters: Letters, xScale: Int, yScale: Int, val coursePath: String,
    replay: Boolean = false, feedBack: ReplayCallback?, val finish: (() -> Unit)? = null
) : BaseGame(
    context, action.detail, feedBack, replay
) {
    /**
     * The outer list holds the stroke groups in tracing order and each inner list the checkpoints
     * of one group; it stays null until the course file is read, and while it is null the handlers
     * change nothing and nothing is drawn.
     */
    var array: List<List<Checkpoint>>? = null

    /**
     * Numbers the checkpoints hit in the current stroke and restarts at 0 on each touch-down.
     */
    private var selectedCount = 0
    /**
     * A value of -1 means no group is being traced, for example when every group is done, so
     * onTouchUp reports and checks nothing.
     */
    private var currentGroup = -1
    private val selectedRects = ArrayList<RectF>()
    val paint = Paint()
    val path = Path()
    /**
     * This is the drawn circle radius, while the touch square is four radii wide, so at density 2
     * a 14px radius gives a 56px target.
     */
    val radius = 7 * resources.displayMetrics.density

    init {
        tag = "FacsimileGame"
        layoutParams = RelativeLayout.LayoutParams(
            (letters.size.width * blackboardPercent).toInt(),
            (letters.size.height * blackboardPercent).toInt()
        )
        // Position uses the integer scale factors, whereas size uses blackboardPercent.
        this.x = letters.pos.x * xScale
        this.y = letters.pos.y * yScale
    }

    /**
     * A tap ends the stroke the same way a lift does.
     */
    override fun onTapUp(x: Float, y: Float) {
        onTouchUp(x, y)
    }

    override fun onDownAt(x: Float, y: Float) {
        selectedCount = 0
        selectedRects.clear()
        // the stroke being drawn belongs to the first group with no point selected yet
        array?.forEachIndexed { i, b ->
            if (!b.any { it.selected }) {
                currentGroup = i
                return
            }
        }
    }

    override fun onTouchUp(x: Float, y: Float) {
        if (currentGroup >= 0) {
            // Positions are reported as fractions of the parent size, e.g. a centre at x=150 in a
            // 300px-wide parent becomes 0.5; drawLine multiplies them back.
            val pos = selectedRects.map { Pos(it.centerX() / gameParent!!.width, it.centerY() / gameParent!!.height) }
            feedBack?.onReplayReport("FacsimileGame", "LETTER_REPLAY_DRAWLINE", 0.0, data = JsonHelper().put("linepoints", pos).toJsonString())
            // the group counts only if its points were touched in their own order
            var r = array?.get(currentGroup)?.mapIndexed { i, it ->
                if (AppSession.isDebug()) println("检测：$i  ${it.touchIndex}")
                it.touchIndex == i
            }?.all { it } ?: false
            array?.forEachIndexed { i, b ->
                if (i > currentGroup || i == currentGroup && !r) {
                    b.forEach {
                        it.selected = false
                        it.touchIndex = -1
                    }
                }
            }
            // Success needs every point of every group to be selected at the same time.
            if (array?.all { it.all { it.selected } } == true) {
                letters.isSuccess = true
                finish?.invoke()
            }
            invalidate()
        }
        currentGroup = -1
    }

    override fun onTouchMove(x: Float, y: Float) {
        array?.forEach {
            it.forEach {
                if (!it.selected && it.touchRect.contains(x, y)) {
                    // Hits can come from any unselected group, later ones included, and each takes
                    // the next number of the running count.
                    if (!selectedRects.contains(it.touchRect)) {
                        it.selected = true
                        it.touchIndex = selectedCount++
                        selectedRects.add(it.touchRect)
                    }
                }
            }
        }
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            // Reads a JSON array of point arrays in which each point is a fraction of the letter
            // size; for example, x 0.5 on a 200px-wide letter at 0.8 becomes 80px. A missing or
            // malformed file is only printed and leaves array null.
            InputStreamReader(FileInputStream(File(coursePath + "resource/" + letters.pointsID)), Charsets.UTF_8).use { reader ->
                val os = AppSession.getGson().fromJson(reader, Array<Array<Pos>>::class.java)
                array = os.map { p ->
                    p.mapIndexed { i, pos ->
                        val x = pos.x * letters.size.width * blackboardPercent
                        val y = pos.y * letters.size.height * blackboardPercent
                        Checkpoint(
                            false, RectF(
                                x - radius * 2, y - radius * 2,
                                x + radius * 2, y + radius * 2
                            ), i, -1
                        )
                    }
                }
            }
            invalidate()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Paint is reset every frame, then selected points are filled yellow and the rest outlined
        // in cyan.
        paint.reset()
        paint.isAntiAlias = true

        array?.forEach {
            it.forEach {
                if (it.selected) {
                    paint.color = Color.YELLOW
                    paint.style = Paint.Style.FILL
                } else {
                    paint.color = Color.CYAN
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 1.2f * resources.displayMetrics.density
                }
                canvas?.drawCircle(it.touchRect.centerX(), it.touchRect.centerY(), radius, paint)
            }
        }
        canvas?.run {
            save()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    data class Checkpoint(var selected: Boolean, var touchRect: RectF, var index: Int, var touchIndex: Int) {
        override fun toString(): String =
            "Facsimile(isSelected=$selected, touchRect=$touchRect, index=$index, touchIndex=$touchIndex)"
    }

    fun replayLine(linepoints: List<Pos>) {
        // Points are fractions of the parent size, as onTouchUp reports them. The first becomes
        // DOWN plus MOVE, the last MOVE plus UP, and the others MOVE alone. A one-point list takes
        // only the first branch, so no UP is sent, and an empty list sends nothing.
        linepoints.forEachIndexed { index, pos ->
            val x = pos.x * gameParent!!.width
            val y = pos.y * gameParent!!.height
            when (index) {
                0 -> {
                    path.moveTo(x, y)
                    val ev1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)
                    onTouchEvent(ev1)
                    val ev2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)
                    onTouchEvent(ev2)
                }
                linepoints.size - 1 -> {
                    path.lineTo(x, y)
                    val ev2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)
                    onTouchEvent(ev2)
                    val ev1 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0)
                    onTouchEvent(ev1)
                }
                else -> {
                    path.lineTo(x, y)
                    val ev2 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0)
                    onTouchEvent(ev2)
                }
            }
        }
    }
}
