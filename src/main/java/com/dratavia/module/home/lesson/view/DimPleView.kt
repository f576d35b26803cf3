/*
 * Animates white particles that start spread around a rectangle inset from the view's edges and
 * drift outward from the centre, fading as they go, around a glowing rounded rectangle in the
 * middle. onSizeChanged builds the particle list and the rectangle from the new size and then
 * starts or resumes the animator. Each animator tick moves every particle through updateParticles
 * and invalidates the view, and onDraw paints the shared particle list and rectangle. Attaching
 * and detaching start and cancel the animator.
 */
package com.dratavia.module.home.lesson.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.home.R
import java.util.Random
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/**
 * 沿矩形轨迹扩散的粒子动画, 中间绘制一个外发光的圆角矩形.
 */

class DimPleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val particleCount = 300 //粒子数量
    private val maxRadius = context.dimenInt(R.dimen.pt_4)//最大半径
    /**
     * Used only as the divisor that turns a particle's starting x into an angle in onSizeChanged.
     */
    private val orbitRadius = 300f//轨道半径
    private val margin = context.dimen(R.dimen.pt_36)
    private val blurPaint = Paint()
    private val rect = RectF()
    private val cornerRadius = context.dimen(R.dimen.pt_25)

    private var width: Float = 0.toFloat()
    private var height: Float = 0.toFloat()

    private var particles: MutableList<Particle> = mutableListOf()

    /**
     * Runs forever in 4-second linear cycles and acts as a frame clock: the distance moved per
     * tick comes from each particle's own speed.
     */
    private var animator = ValueAnimator.ofFloat(0f, 1f)
    private val particlePaint = Paint()
    init {

        animator.apply {
            duration = 4000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            removeAllUpdateListeners()
            addUpdateListener {
                updateParticles(it.animatedValue as Float)
                invalidate()
            }
        }

        particlePaint.apply {
            color = Color.WHITE
            isAntiAlias = true
        }

        blurPaint.apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            maskFilter = BlurMaskFilter(30f, BlurMaskFilter.Blur.OUTER)
        }
    }

    //每一个粒子
    data class Particle(var x: Float, var y: Float, val radius: Float,
                        val offSetX: Float, var offSet: Float,
                        val direction: Float, var speed: Float,
                        val angle: Double, var maxOffSet: Float)

    private val path = Path()//动画路径
    private val pathMeasure = PathMeasure()
    private var position = FloatArray(2)
    private val tangent = FloatArray(2)
    private val random = Random()

    private fun updateParticles(value: Float) {
        for ((index, it) in particles.withIndex()) {
            // A particle past its limit restarts at the rectangle's edge with a new speed of 1.5,
            // 2.5 or 3.5 and a new limit from 0 to 249.
            if (it.offSet > it.maxOffSet) {
                it.offSet = 0f
                it.speed = (random.nextInt(3) + 1.5f)
                it.maxOffSet = random.nextInt(250).toFloat()
            }
            // cos(angle) sets the horizontal direction away from the centre, and the distance is
            // half the inset width plus offSet; offSetX times direction (-1.5, -0.5 or 0.5) adds a
            // small fixed sideways shift.
            it.x = (width / 2 + cos(it.angle) * (it.offSet + (width - margin) / 2)).toFloat() + it.offSetX * it.direction
            // acos gives angles in 0..π, so sin is never negative; the sign is taken from the
            // current y, which keeps particles below the centre moving down and those above moving
            // up.
            if (it.y > height / 2) {
                it.y = (height / 2 + sin(it.angle) * (it.offSet + (height - 2 * margin) / 2)).toFloat()
            } else {
                it.y = (height / 2 - sin(it.angle) * (it.offSet + (height - 2 * margin) / 2)).toFloat()
            }
            it.offSet += it.speed
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        for ((index, it) in particles.withIndex()) {
            // Once a particle has moved more than 5 pixels it fades with distance: offSet 100 of
            // maxOffSet 200 gives alpha (1 - 0.5) * 0.8 * 225 = 90.
            if (it.offSet > 5) {
                particlePaint.alpha = ((1 - it.offSet / it.maxOffSet) * 0.8 * 225).toInt()
                canvas?.drawCircle(it.x, it.y, it.radius, particlePaint)
            } else {
                particlePaint.alpha = 225
            }
            canvas?.drawCircle(it.x, it.y, it.radius, particlePaint)
        }

        // Drawn after the particles; with the OUTER blur only the halo outside the rectangle is
        // painted.
        canvas?.drawRoundRect(rect, cornerRadius, cornerRadius, blurPaint)

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width pauses the animation until a real size arrives, and the resume branch below
        // picks it up again.
        if (w == 0) {
            animator.pause()
            return
        }
        width = w.toFloat()
        height = h.toFloat()

        path.reset()
        // Starting points are spaced evenly around this rectangle, inset by half the margin on
        // every side, by sampling the path at equal fractions of its length.
        path.addRect(RectF(margin / 2, margin / 2, width - margin / 2, height - margin / 2), Path.Direction.CCW)
        pathMeasure.setPath(path, false)
        particles.clear()
        (0..particleCount).forEach {
            val pathLength = pathMeasure.length
            pathMeasure.getPosTan(it.toFloat() / particleCount * pathLength, position, tangent)
            //其他参数随机
            val offSet = random.nextInt(200).toFloat()
            val speed = (random.nextInt(2) + 0.5f)
            val xOffset = random.nextInt(6) - 3f
            val yOffset = random.nextInt(6) - 3f
            val offSetX = random.nextInt(3).toFloat()
            val direction = random.nextInt(3) - 1.5f
            // Chooses the angle so that cos(angle) equals (x - centre) / 300; for a 600-pixel-wide
            // view, x = 450 gives 0.5 and an angle of π/3.
            val angle = acos(((position[0] - width / 2) / orbitRadius).toDouble())
            val maxOffSet = random.nextInt(250) + 0f
            particles.add(Particle(position[0] + xOffset, position[1] + yOffset,
                    maxRadius * random.nextInt(100) / 100f, offSetX, offSet, direction, speed, angle, maxOffSet))
        }

        val rectLeft = (width - context.dimen(R.dimen.pt_340)) / 2
        val rectTop = (height - context.dimen(R.dimen.pt_135)) / 2
        rect.set(rectLeft,
                rectTop,
                width - rectLeft,
                height - rectTop - 3
        )

        // Resumes after a zero-width pause; otherwise it starts the animator unless it is already
        // running.
        if (animator.isPaused)
            animator.resume()
        else if (!animator.isRunning)
            animator.start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts only once a size is known, because particles are created only in onSizeChanged.
        if (width > 0 && !animator.isRunning)
            animator.start()
    }

    override fun onDetachedFromWindow() {
        // Stops update callbacks and redraws while the view is off-screen.
        animator.cancel()
        super.onDetachedFromWindow()
    }


}
