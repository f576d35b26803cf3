/*
 * A ConstraintLayout wrapper over the gift list that turns a press on a list item into either a
 * list scroll or a drag of a floating copy of the item's image, and reports where the drag ended
 * through a callback. dispatchTouchEvent drives each gesture: onTouchDown records the start point
 * and the touched holder, move events choose drag or scroll, and updateMovingImage sizes and
 * places giftItemMovingImage. animateMovingImage moves the same floating image along a straight
 * line. The shared animating flag makes the view take every touch, and skip the drag logic, until
 * the delayed cleanup after the animation clears it.
 */
package com.dratavia.module.gift

import android.animation.Animator
import android.animation.TypeEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.VISIBLE
import kotlin.jvm.JvmOverloads
import kotlin.math.abs
import kotlinx.android.synthetic.main.activity_gift.view.*

class GiftRootView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {


    // Holder of the list child under the down point, set by onTouchDown; null when the press
    // misses every child.
    private var touchedHolder: GiftActivity.GiftViewHolder? = null
    private var touchedDrawable: Drawable? = null
    private var touchDownX = 0f
    private var touchDownY = 0f
    // True only when the down point lies inside the list's bounds and a holder was found there.
    private var touchOnItem = false
    // Once dragging or scrolling is set, the gesture stays in that mode until an up or cancel
    // event.
    private var dragging = false
    private var scrolling = false
    private var animating = false

    // Called on up or cancel after a drag, with the drawable, the holder and the event's x and y
    // in this view's coordinates.
    var touchMoveItemEnd: ((Drawable?, GiftActivity.GiftViewHolder?, Float, Float) -> Unit)? =
        null
    // Invoked on every down event, including while the animation runs.
    var touchDownListener: (() -> Unit)? = null
    // Bounds of giftRecyclerView in this view's coordinates, refreshed on each down event.
    private val recyclerRect = RectF()

    init {
        // ViewGroups skip onDraw by default, so this turns drawing on for this layout.
        setWillNotDraw(false)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            touchDownListener?.invoke()
        }
        // While the animation runs, taking the gesture here keeps the list's children from
        // receiving it.
        if (animating) {
            return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    // findChildViewUnder works in the list's own coordinates, so the list's offset is subtracted:
    // a press at (300, 500) with the list at (100, 400) looks up (200, 100).
    private fun onTouchDown(downX: Float, downY: Float) {
        recyclerRect.set(
            giftRecyclerView.x,
            giftRecyclerView.y,
            giftRecyclerView.x + giftRecyclerView.width,
            giftRecyclerView.y + giftRecyclerView.height
        )
        touchDownX = downX
        touchDownY = downY

        val touchedPosition = giftRecyclerView.findChildViewUnder(
            touchDownX - giftRecyclerView.x,
            touchDownY - giftRecyclerView.y
        )
        // Cleared first so a press that misses every child does not keep the previous gesture's
        // holder.
        touchedHolder = null
        touchedDrawable = null
        touchedPosition?.let {
            touchedDrawable = it.findViewById<ImageView>(R.id.giftItemImage)?.drawable
            // The cast throws if a child's holder is not a GiftViewHolder.
            touchedHolder = giftRecyclerView.getChildViewHolder(touchedPosition) as GiftActivity.GiftViewHolder
        }
        touchOnItem = recyclerRect.contains(touchDownX, touchDownY) && touchedHolder != null
        // Finished or locked lessons cannot be dragged, the gesture only scrolls the list
        if (touchedHolder?.lesson?.finish == true || touchedHolder?.lesson?.locked == true) {
            scrolling = true
        }
    }

    // Centres the image on (x, y) by subtracting half its current size, using integer halving: a
    // width of 200 at x 500 gives x 400. The drawable and size are set only while the image is
    // GONE, so a drag keeps the size picked when it began.
    private fun updateMovingImage(x: Float, y: Float): Pair<Int, Int> {
        giftItemMovingImage.x = x - giftItemMovingImage.width / 2
        giftItemMovingImage.y = y - giftItemMovingImage.height / 2
        if (giftItemMovingImage.visibility == View.GONE) {
            giftItemMovingImage.background = touchedDrawable
            giftItemMovingImage.VISIBLE()
            val layoutParams = giftItemMovingImage.layoutParams as LayoutParams
            // The size depends on the layout mode and the lesson's imageId, with larger dimens on
            // a pad. An imageId outside the listed cases leaves the earlier size in place.
            if (touchedHolder?.sixLayout == true) {
                when (touchedHolder?.lesson?.imageId) {
                    1, 3, 5 -> {
                        layoutParams.width =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_200 else R.dimen.pt_133)
                        layoutParams.height =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_175 else R.dimen.pt_116)
                    }
                    2 -> {
                        layoutParams.width =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_250 else R.dimen.pt_168)
                        layoutParams.height =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_150 else R.dimen.pt_101)
                    }
                    4, 6 -> {
                        layoutParams.width =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_225 else R.dimen.pt_150)
                        layoutParams.height =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_150 else R.dimen.pt_100)
                    }
                }
            } else {
                when (touchedHolder?.lesson?.imageId) {
                    1, 4 -> {
                        layoutParams.width =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_325 else R.dimen.pt_217)
                        layoutParams.height =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_150 else R.dimen.pt_100)
                    }
                    2, 3 -> {
                        layoutParams.width =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_300 else R.dimen.pt_200)
                        layoutParams.height =
                            context.dimenInt(if (AppSession.isPad()) R.dimen.pt_175 else R.dimen.pt_117)
                    }
                }
            }
            // Assigning the params again requests a layout so the new size takes effect.
            giftItemMovingImage.layoutParams = layoutParams
        }
        // Returns the requested size from the layout params, not the measured size.
        return Pair(giftItemMovingImage.layoutParams.width, giftItemMovingImage.layoutParams.height)
    }


    // While the animation runs, events go to super, where onInterceptTouchEvent takes them.
    // Otherwise drag moves and the drag end return true without reaching the children, so the list
    // cannot react under a drag.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (animating) {
            return super.dispatchTouchEvent(ev)
        }
        var result = true
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                onTouchDown(ev.x, ev.y)
                result = super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    giftItemMovingImage.GONE()
                    // Moves the hidden image off the top-left edge, using its width for both axes.
                    giftItemMovingImage.x = -giftItemMovingImage.width.toFloat()
                    giftItemMovingImage.y = -giftItemMovingImage.width.toFloat()
                    touchMoveItemEnd?.invoke(touchedDrawable, touchedHolder, ev.x, ev.y)
                } else if (scrolling) {
                    scrolling = false
                    result = super.dispatchTouchEvent(ev)
                } else {
                    result = super.dispatchTouchEvent(ev)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (touchOnItem) {
                    if (dragging) {
                        updateMovingImage(ev.x, ev.y)
                    } else if (scrolling) {
                        result = super.dispatchTouchEvent(ev)
                    } else if (AppSession.isPad()) {
                        dragging = true
                        result = super.dispatchTouchEvent(ev)
                    } else {
                        // A mostly horizontal move starts dragging the item, a vertical one scrolls
                        val deltaX = abs(ev.x - touchDownX)
                        val deltaY = abs(ev.y - touchDownY)
                        // Moves of 2 px or less on both axes leave the mode open. Deltas of (5, 3)
                        // start a drag, (3, 5) a scroll, and (1, 2) leave the choice to the next
                        // move.
                        if (deltaX > 2 || deltaY > 2) {
                            if (deltaX > deltaY) {
                                dragging = true
                            } else {
                                scrolling = true
                            }
                        }
                        result = super.dispatchTouchEvent(ev)
                    }
                } else {
                    result = super.dispatchTouchEvent(ev)
                }
            }
        }
        return result
    }

    // Does nothing when rect is null. onTouchDown runs at the source centre so the drawable and
    // holder come from the item under srcRect. The image then shows the finger resource over that
    // drawable as its background and moves from a position centred on srcRect to rect's top-left
    // corner.
    fun animateMovingImage(srcRect: Rect, rect: Rect?) {
        if (rect != null) {
            animating = true
            // Dividing by 1f turns the Int centre into a Float.
            onTouchDown(srcRect.centerX() / 1f, srcRect.centerY() / 1f)
            giftItemMovingImage.setImageResource(R.drawable.gift_game_finger)
            val movingImageSize =
                updateMovingImage(srcRect.centerX() / 1f, srcRect.centerY() / 1f)
            val startValue =
                Pair(
                    srcRect.centerX() - movingImageSize.first / 2f,
                    srcRect.centerY() - movingImageSize.second / 2f
                )
            val endValue =
                Pair(rect.left / 1f , rect.top / 1f)
            ValueAnimator.ofObject(PointEvaluator, startValue, endValue).run {
                duration = 2000
                interpolator = LinearInterpolator()
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The 500 ms delay keeps the finger visible after the move ends, and
                        // touches stay blocked until animating is cleared here, about 2.5 s after
                        // start.
                        postDelayed({
                            giftItemMovingImage.setImageDrawable(null)
                            giftItemMovingImage.GONE()
                            giftItemMovingImage.x = -giftItemMovingImage.width.toFloat()
                            giftItemMovingImage.y = -giftItemMovingImage.width.toFloat()
                            animating = false
                        }, 500)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
                addUpdateListener {
                    // animatedValue is the Pair built by PointEvaluator from the Float pairs
                    // passed to ofObject.
                    val value = it.animatedValue as Pair<Float, Float>
                    giftItemMovingImage.x = value.first
                    giftItemMovingImage.y = value.second
                }
                start()
            }
        }
    }

    // Interpolates each axis on its own as start plus (end minus start) times fraction: from (100,
    // 200) to (300, 0) at 0.25 gives (150, 150).
    private object PointEvaluator : TypeEvaluator<Pair<Float, Float>> {
        override fun evaluate(
            fraction: Float,
            startValue: Pair<Float, Float>,
            endValue: Pair<Float, Float>
        ): Pair<Float, Float> {
            return interpolatePoint(fraction, startValue, endValue)
        }

        private fun interpolatePoint(
            fraction: Float,
            startValue: Pair<Float, Float>,
            endValue: Pair<Float, Float>
        ): Pair<Float, Float> {
            val x = startValue.first.plus(endValue.first.minus(startValue.first).times(fraction))
            val y = startValue.second.plus(endValue.second.minus(startValue.second).times(fraction))
            return Pair(x, y)
        }
    }

    val paint = Paint()

    // Kotlin runs initializers and init blocks in declaration order, so paint must be declared
    // above this block.
    init {
        paint.color = Color.RED
        paint.apply { strokeWidth = 10f }
    }

}
