/*
 * Animates small icons over its own area by keeping a list of CornIten items whose positions
 * animators update and onDraw paints. startFallAnimation moves one icon from the view centre to a
 * target rect's centre; startCornAnimation drops several score icons from above, settles them into
 * a cluster at the centre, then flies each to the rect's top-left. Both read viewWidth and
 * viewHeight, set in onMeasure, so they need a measured view. Each start replaces the shared list,
 * so onDraw stops painting items from an earlier call.
 */
package com.dratavia.abc.nroom.aview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.OvershootInterpolator
import com.dratavia.core.R
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.setListener
import com.dratavia.abc.utils.SoundPlayer

class AmazingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var corns: List<CornIten>? = null

    private var cornDrawable: Drawable

    private val scoreDrawable: Drawable

    private var viewWidth = 0
    private var viewHeight = 0

    private var cornSize: Int = 50
    private var cornWidth: Int = 50

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AmazingView)
        // styleable indices: 2 = size of score corns, 1 = width of the falling corn, 0 = its drawable
        cornSize = array.getDimension(2, 50f).toInt()
        cornWidth = array.getDimension(1, 50f).toInt()
        // When the attribute is absent, the medal_00 drawable is used for the falling icon.
        cornDrawable = array.getDrawable(0)
            ?: context.resources.getDrawable(R.drawable.medal_00)

        array.recycle()

        scoreDrawable = context.resources.getDrawable(R.drawable.room_amazing_score)
    }

    fun startFallAnimation(rect: Rect, finishCallBack: () -> Unit) {
        // One item starts at the view centre: left is a horizontal centre and top a top edge, as
        // onDraw reads them.
        corns = listOf(CornIten(cornDrawable, viewHeight / 2, viewWidth / 2, cornWidth, 0))
        corns?.forEach { cornItem ->
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 500
                addUpdateListener {
                    val values = it.animatedValue as Float
                    // Offsets run from view centre to rect centre. With viewHeight 1000 and
                    // rect.centerY 200, heightDetail is 300 and at the end top is 200 minus half
                    // the width, centring the shrunken icon on the rect.
                    val heightDetail = viewHeight / 2 - rect.centerY()
                    val widthDetail = viewWidth / 2 - rect.centerX()
                    // Width shrinks linearly to 40 percent, so cornWidth 50 ends at 20.
                    cornItem.width = (cornWidth * (1 - (0.6 * values))).toInt()
                    cornItem.top =
                        viewHeight / 2 - (heightDetail * values).toInt() - (cornItem.width / 2)
                    cornItem.left = viewWidth / 2 - (widthDetail * values).toInt()
                    invalidate()
                }

                setListener {
                    finishCallBack()
                    // A zero width gives empty draw bounds, which hides the item after the
                    // callback runs.
                    cornItem.width = 0
                    invalidate()
                }
                start()
            }
        }

    }

    fun startCornAnimation(
        count: Int,
        rect: Rect,
        finishCallBack: (i: Int) -> Unit
    ) {
        rect.toString().print("AmazingView")

        // All items start one cornSize above the view, horizontally centred; a count below 1 gives
        // an empty list and no animators.
        corns = (1..count).map {
            CornIten(scoreDrawable, -cornSize, viewWidth / 2, cornSize, 0)
        }
        corns?.forEachIndexed { id, cornItem ->
            ValueAnimator.ofInt(viewWidth / 6, viewHeight / 2).apply {
                startDelay = (id * 100L)
                interpolator = OvershootInterpolator()
                addUpdateListener {
                    val value = it.animatedValue as Int
                    cornItem.top = value
                    invalidate()
                }
                setListener {
                    // Settles the dropped items into a cluster. With count 2 and cornSize 50, the
                    // lefts become centre minus 25 and centre plus 25. Beyond two, ids 0 to 4 get
                    // fixed places and ids 5 and up stay at the centre.
                    when (count) {
                        1 -> {
                            // do no thing
                        }
                        2 -> {
                            cornItem.left = if (id == 0) {
                                viewWidth / 2 - cornSize / 2
                            } else {
                                viewWidth / 2 + cornSize / 2
                            }
                        }
                        else -> {
                            when (id) {
                                0 -> cornItem.top = cornItem.top - cornSize / 2
                                1 -> cornItem.left = viewWidth / 2 - cornSize / 2
                                2 -> cornItem.left = viewWidth / 2 + cornSize / 2
                                3 -> {
                                    cornItem.top = cornItem.top + cornSize / 2
                                    cornItem.left = viewWidth / 2 - cornSize / 3
                                }
                                4 -> {
                                    cornItem.top = cornItem.top + cornSize / 2
                                    cornItem.left = viewWidth / 2 + cornSize / 3
                                }

                            }
                        }
                    }

                    invalidate()

                    ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = 500
                        startDelay = 500
                        // The fly phase measures from the view centre to the rect's top-left
                        // corner, waiting 500 ms so the cluster stays visible first.
                        val heightDetail = viewHeight / 2 - rect.top
                        val widthDetail = viewWidth / 2 - rect.left
                        addUpdateListener {
                            val values = it.animatedValue as Float
                            // Adding half the width offsets onDraw's centring, so when values
                            // reach 1 the icon's left edge meets rect.left and its top meets
                            // rect.top.
                            cornItem.left =
                                viewWidth / 2 - (widthDetail * values).toInt() + cornItem.width / 2
                            cornItem.top = viewHeight / 2 - (heightDetail * values).toInt()

                            cornItem.width = (cornSize * (1 - (0.6 * values))).toInt()

                            invalidate()
                        }
                        setListener {
                            cornItem.width = 0
                            invalidate()
                            // Reports the 1-based index of the item that just finished flying.
                            finishCallBack(id + 1)
                        }
                        start()
                    }

                }
                setDuration(300)
                start()
            }
        }
        // The score sound plays once per call, when the animations start, and only if a sound id
        // is set.
        SoundPlayer.roomScoreSoundId?.let {
            SoundPlayer.playSound(it)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        corns?.forEach {
            viewWidth / 2
            it.drawable.apply {
                // Bounds form a width-by-width square, centred horizontally on left and hanging
                // down from top.
                setBounds(
                    it.left - it.width / 2, it.top, it.left + it.width / 2, it.top + it.width
                )
            }.draw(canvas)
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The sizes come from the measure specs, which is the space the parent offered rather than
        // the size the view settles on.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
    }

    /**
     * left is the horizontal centre, top the top edge, and width the side length of the drawn
     * square.
     */
    data class CornIten(
        val drawable: Drawable, var top: Int, var left: Int, var width: Int, var height: Int
    )
}
