/*
 * Base touch handling for game views. Each touch goes to a GestureDetector whose callbacks pass
 * down and single-tap positions to subclasses, while onTouchEvent itself passes moves and non-tap
 * releases. Touches are ignored entirely during replay or custom dispatch, and the parent layout
 * is held only while attached.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.dratavia.abc.bean.pojo.ActionDetail
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.view.CourseRelativeLayout
import kotlin.jvm.JvmOverloads

abstract class BaseGame @JvmOverloads constructor(
    context: Context, detail: ActionDetail, feedBack: ReplayCallback?,
    replay: Boolean = false, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), GestureDetector.OnGestureListener {
    val detail = detail
    protected var customDispatch = false
    protected var gameParent: CourseRelativeLayout? = null
    var feedBack: ReplayCallback? = feedBack
    private val gestureDetector = GestureDetector(context, this)
    protected val density = resources.displayMetrics.density
    var bReplay = replay

    abstract fun onDownAt(x: Float, y: Float)

    abstract fun onTapUp(x: Float, y: Float)

    abstract fun onTouchUp(x: Float, y: Float)

    abstract fun onTouchMove(x: Float, y: Float)

    override fun onShowPress(e: MotionEvent?) {}

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        onTapUp(e.x, e.y)
        return true
    }

    /**
     * Returning true claims the gesture at ACTION_DOWN, so its later events keep reaching
     * onTouchEvent.
     */
    override fun onDown(e: MotionEvent): Boolean {
        onDownAt(e.x, e.y)
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float) = false

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float) = false

    override fun onLongPress(e: MotionEvent?) {}

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // When replaying or customDispatch is set, no touch reaches onTouchEvent and the view
        // reports the event as unhandled.
        if (bReplay || customDispatch) return false
        return super.dispatchTouchEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The parent must be a CourseRelativeLayout or this cast throws; subclasses may use
        // gameParent only while attached.
        gameParent = parent as CourseRelativeLayout
        feedBack?.onReplayExit()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gameParent = null
    }

    final override fun onTouchEvent(event: MotionEvent): Boolean {
        val consume = gestureDetector.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                onTouchMove(event.x, event.y)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // A release the detector reports as a single tap returns true, so onTouchUp runs
                // only for other releases, such as after a drag, and for every cancel.
                if (!consume) onTouchUp(event.x, event.y)
            }
            else -> {
            }
        }
        return consume
    }
}
