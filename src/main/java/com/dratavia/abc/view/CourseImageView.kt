/*
 * An ImageView that loads course images through Glide with disk caching turned off, plays entrance
 * and exit animations chosen by a type string, and reports its geometry in parent coordinates.
 * onDraw reads the showBorder and circleMode flags. startBorderAnimation sets both flags, and
 * loadImage clears showBorder. After attach, srcRect keeps the first laid-out bounds, while
 * currentRect, viewPoints and the corner getters read the live position. srcImageSize and
 * dstImageSize store a path and a size, and applySrcImageSize or applyDstImageSize passes them to
 * resizeImage, which changes layout params and reloads the image.
 */
package com.dratavia.abc.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.florent37.viewanimator.ViewAnimator
import com.dratavia.core.R
import com.dratavia.abc.bean.DisappearEffect
import com.dratavia.abc.bean.ImageSize
import com.dratavia.abc.bean.pojo.DstObjs
import com.dratavia.abc.bean.pojo.ShowEffects
import com.dratavia.abc.extensions.courseImagePath
import com.dratavia.abc.extensions.ptAnim
import com.dratavia.abc.extensions.finishListener

class CourseImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {

    /** Image path together with the size the view should take for it. */
    data class ImageAndrSize(
            val imagePath: String,
            val imageWidth: Float,
            val imageHeight: Float
    )

    /**
     * Read only by applySrcImageSize and applyDstImageSize. A null value makes those calls do
     * nothing.
     */
    var srcImageSize: ImageAndrSize? = null
    var dstImageSize: ImageAndrSize? = null
    var size: ImageSize? = null
    var resourceID: String = ""
    var inCiralePoints = 0
    var match = false
    var canCircle = false
    var matchDstObjs: DstObjs? = null


    /**
     * Both flags are read by onDraw. startBorderAnimation sets them, and loadImage turns
     * showBorder back off.
     */
    private var circleMode = false
    private var showBorder = false
    private val strokePaint: Paint = Paint()

    /**
     * Builds a new RectF on every read from x and y, which include translation, plus the laid-out
     * size. For example, x=100, y=50, width=80 and height=40 give (100, 50, 180, 90).
     */
    val currentRect: RectF
        get() {
            val rect = RectF()
            rect.left = this.x
            rect.top = this.y
            rect.bottom = this.y + this.height
            rect.right = this.x + this.width
            return rect
        }

    /**
     * Filled in onAttachedToWindow and not updated when the view later moves or is resized.
     */
    val srcRect = RectF()

    /** Lazily built 10x10 grid of points spread over the view's bounds. */
    var viewPoints = ArrayList<PointF>()
        get() {
            // The grid is built once and then cached, so later moves or resizes do not refresh it.
            // A read before layout, with width 0, caches 100 points all at (x, y). Dividing by 9
            // makes the 10 points per axis run from x to x+width inclusive. For example, width 90
            // gives steps of 10.
            synchronized(this) {
                if (field.size == 0) {
                    val cellWidth = this.width / 9.0f
                    val cellHeight = this.height / 9.0f
                    for (i in 0..9) {
                        for (j in 0..9) {
                            // i is the outer loop over columns, so the point at index i*10+j is
                            // column i, row j.
                            val point = PointF(this.x + i * cellWidth, this.y + j * cellHeight)
                            field.add(point)
                        }
                    }
                }
                return field
            }
        }

    init {
        // FIT_XY stretches the bitmap to the view bounds, so the size that resizeImage sets
        // decides the displayed shape.
        this.scaleType = ImageView.ScaleType.FIT_XY
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posting waits until layout has run, so x, y, width and height are set. Reading them
        // directly at attach could give zeros.
        this.post {
            srcRect.left = x
            srcRect.top = y
            srcRect.bottom = y + height
            srcRect.right = x + width
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (showBorder) {
            strokePaint.reset()
            strokePaint.color = Color.RED
            strokePaint.isAntiAlias = true
            strokePaint.style = Paint.Style.STROKE
            // The stroke is 2dp wide, and each shape is inset by half of it so the whole stroke
            // stays inside the view. For example, a 200x100 view at density 2 gets a 4px stroke
            // and a circle radius of 50-2=48.
            strokePaint.strokeWidth = 2 * resources.displayMetrics.density
            if (circleMode) {
                canvas?.drawCircle((measuredWidth / 2).toFloat(), (measuredHeight / 2).toFloat(), (measuredWidth.coerceAtMost(measuredHeight) / 2) - strokePaint.strokeWidth / 2f, strokePaint)
            } else {
                canvas?.drawRect(strokePaint.strokeWidth / 2f, strokePaint.strokeWidth / 2f, measuredWidth - strokePaint.strokeWidth / 2f, measuredHeight - strokePaint.strokeWidth / 2f, strokePaint)
            }
        }
    }

    /**
     * Hides any border and records resourceID. The image loads only when courseImagePath returns
     * non-null.
     */
    fun loadImage(path: String, resourceID: String) {
        showBorder = false
        this.resourceID = resourceID
        path.courseImagePath()?.let {
            Glide.with(context).applyDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).load(it).into(this)
        }
    }

    /**
     * invalidate makes onDraw paint the red outline right away, then the view scales to 1.2 and
     * back to 1 over 300 ms for each step.
     */
    fun startBorderAnimation(circle: Boolean) {
        showBorder = true
        circleMode = circle
        invalidate()
        ViewAnimator.animate(this).scale(1.2f).duration(300L)
                .thenAnimate(this).scale(1f).duration(300L).start()
    }

    /**
     * Runs the two scale steps in sequence, each for duration. The callback fires from onStop,
     * after the second step.
     */
    fun pulseAnimate(scaleSize: Float, duration: Long, toScaleSize: Float, onAnimateFinish: (() -> Unit)?) {
        ViewAnimator
                .animate(this@CourseImageView)
                .scale(scaleSize).duration(duration)
                .thenAnimate(this@CourseImageView)
                .scale(toScaleSize).duration(duration)
                .onStop(com.github.florent37.viewanimator.AnimationListener.Stop {
                    onAnimateFinish?.invoke()
                })
                .start()
    }

    /**
     * A null, empty or "Static_" type calls back at once with no animation. A null duration falls
     * back to 300 ms, and unknown types still run the is_static resource through ptAnim.
     */
    fun playShowEffect(effects: ShowEffects?, onAnimateFinish: (() -> Unit)?) {
        if (effects?.showEffectsType == null || effects.showEffectsType.isEmpty() || effects.showEffectsType == "Static_") {
            onAnimateFinish?.invoke()
            return
        }
        when (effects.showEffectsType) {
            "Up_" -> this.ptAnim(R.anim.push_down_to_top, effects.duration?.toLong() ?: 300L, {
                onAnimateFinish?.invoke()
            })
            "Down_" -> this.ptAnim(R.anim.push_top_to_down, effects.duration?.toLong()
                    ?: 300L, {
                onAnimateFinish?.invoke()
            })
            "Amazing_" -> post {
                val scaleAnim = ScaleAnimation(0f, 1f, 0f, 1f, this.width / 2f, this.height / 2f).apply {
                    duration = effects.duration?.toLong() ?: 300L
                    fillAfter = true
                    interpolator = OvershootInterpolator()
                }.apply { finishListener {
                    onAnimateFinish?.invoke()
                } }
                this.startAnimation(scaleAnim)
            }
            "LEntry_" -> this.ptAnim(R.anim.push_left_to_right, effects.duration?.toLong() ?: 300L, {
                onAnimateFinish?.invoke()
            })
            "REntry_" -> this.ptAnim(R.anim.push_right_to_left, effects.duration?.toLong() ?: 300L, {
                onAnimateFinish?.invoke()
            })
            else -> this.ptAnim(R.anim.is_static, effects.duration?.toLong() ?: 300L, {
                onAnimateFinish?.invoke()
            })
        }
    }

    /**
     * Uses the same immediate shortcut as playShowEffect. bringToFront lets the exit slide draw
     * over sibling views.
     */
    fun playDisappearEffect(effect: DisappearEffect?, onAnimateFinish: () -> Unit) {
        if (effect?.type == null || effect.type.isEmpty() || effect.type == "Static_") {
            onAnimateFinish()
            return
        }
        this.bringToFront()
        when (effect.type) {
            "Up_" -> this.ptAnim(R.anim.slide_top_out, effect.duration, {
                onAnimateFinish()
            })
            "Down_" -> this.ptAnim(R.anim.slide_bottom_out, effect.duration, {
                onAnimateFinish()
            })
            "LExit_" -> this.ptAnim(R.anim.slide_left_out, effect.duration, {
                onAnimateFinish()
            })
            "RExit_" -> this.ptAnim(R.anim.slide_right_out, effect.duration, {
                onAnimateFinish()
            })
            else -> this.ptAnim(R.anim.slide_right_out, effect.duration, {
                onAnimateFinish()
            })
        }
    }

    /**
     * Null sizes count as 0, and both sides are truncated to Int before comparing. For example, a
     * width of 120 and newWidth 120.7f are equal. Layout params change and the image reloads only
     * when a side differs. A null path resizes without reloading.
     */
    fun resizeImage(path: String?, newWidth: Float?, newHeight: Float?) {
        if (width != (newWidth?.toInt() ?: 0) || height != (newHeight?.toInt() ?: 0)) {
            layoutParams = layoutParams.apply {
                // Inside apply, width and height refer to the LayoutParams fields, not the view's
                // current size.
                width = newWidth?.toInt() ?: 0
                height = newHeight?.toInt() ?: 0
            }
            path?.courseImagePath()?.let {
                Glide.with(context).applyDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).load(it).into(this)
            }
        }
    }

    fun applySrcImageSize() {
        srcImageSize?.apply {
            this@CourseImageView.resizeImage(this.imagePath, this.imageWidth, this.imageHeight)
        }
    }

    fun applyDstImageSize() {
        dstImageSize?.apply {
            this@CourseImageView.resizeImage(this.imagePath, this.imageWidth, this.imageHeight)
        }
    }

    /** True when the size of [tar] is within 10% of this view's current size. */
    fun matchesRect(tar: RectF): Boolean {
        // The tolerance comes from this view's size, and position is ignored. For example, a width
        // of 100 accepts target widths from 90 to 110.
        return currentRect.run {
            val widthRatio = 0.1
            val heightRatio = 0.1
            val widthPadding = this.width() * widthRatio
            val heightPadding = this.height() * heightRatio
            tar.width() in (this.width() - widthPadding).. (this.width() + widthPadding) &&
                    tar.height() in (this.height() - heightPadding) .. (this.height() + heightPadding)
        }
    }

    /**
     * Order is upper-left, lower-right, lower-left, then upper-right quarter point. width/4 uses
     * integer division, so a width of 10 gives an offset of 2 and width*3/4 gives 7.
     */
    val halfFourPoints
        get() = arrayOf(
                Pair(this.x + this.width / 4, this.y + this.height / 4),
                Pair(this.x + this.width * 3 / 4, this.y + this.height * 3 / 4),
                Pair(this.x + this.width / 4, this.y + this.height * 3 / 4),
                Pair(this.x + this.width * 3 / 4, this.y + this.height / 4)
        )

    /**
     * Order is top-left, top-right, bottom-left, then bottom-right.
     */
    val topFourPoints
        get() = arrayOf(
                Pair(this.x, this.y),
                Pair(this.x + this.width, this.y),
                Pair(this.x, this.y + this.height),
                Pair(this.x + this.width, this.y + this.height)
        )
}
