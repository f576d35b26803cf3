/*
 * Draws a card image that turns about its vertical axis in 3D, placed and sized from the Cards
 * data relative to its parent. The constructor computes the size and position and decodes two
 * bitmaps scaled to that size. flipToBack and flipToFront animate flipAngle between 0 and 180 and
 * invalidate the view on each frame. onDraw turns the angle into a Camera matrix and picks which
 * bitmap to draw. flipToFront acts only once flipAngle is exactly 180, and both bitmaps are
 * recycled when the view leaves the window.
 */
package com.dratavia.abc.nroom.other

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.RelativeLayout
import com.dratavia.abc.bean.pojo.Cards
import com.dratavia.abc.extensions.courseImagePath
import com.dratavia.abc.extensions.setListener
import java.io.File

/**
 * 课程页面翻转卡牌View
 */
class CardView @JvmOverloads constructor(
    context: Context, /* 当前牌信息 */ val card: Cards,
    parentWidth: Int, parentHeight: Int,
    blackboardPercent: Float,
    coursePath: String, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Runs from 0 (front shown) to 180 (back shown); the flip animators write it on each frame and
     * onDraw reads it.
     */
    private var flipAngle = 0.0f // 翻转角度
    /* 翻转动画 */
    private var flipAnimator: ValueAnimator? = null
    private val strokePaint = Paint()
    private val camera = Camera()
    /**
     * Reused by onDraw on every frame, so reading and rewriting the perspective entries needs no
     * new array.
     */
    private val matrixValues = FloatArray(9)
    private val density = resources.displayMetrics.density
    private val cardMatrix = Matrix()
    /**
     * Set only in init from the starting x, y and scaled size, so it does not follow later changes
     * to the view's position.
     */
    private val cardRect = RectF()
    val rectF: RectF
        get() = cardRect
    /** 当前牌ID */
    val cardId: String = card.id
    /** 当前牌音频 */
    val cardAudio = card.audio
    /* 当前牌正面和反面图片 */
    private var frontBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null

    /**
     * 是否在动画中
     * true:不在动画中 false:在动画中
     */
    fun isAnimating(): Boolean {
        // The animators started by both flips are stored here, so the check looks at the latest
        // one; no stored animator counts as idle.
        val flipAnimator = this.flipAnimator
        return flipAnimator == null || !flipAnimator.isRunning
    }

    /***
     * 当前是否是反面 反面返回true 否则返回false
     */
    fun isFlipped(): Boolean {
        // 翻转角度等于180度表示当前是反面
        return flipAngle == 180.0f
    }

    /** 翻转为背面 */
    fun flipToBack(delay: Long = 0, finish: (CardView) -> Unit) {
        // Returns while a stored flip has been started, start delay included. In every other case
        // a new animator replaces the stored one.
        if (flipAnimator != null && flipAnimator!!.isStarted) return
        // A linear ValueAnimator ends on its end value, so flipAngle becomes exactly 180 only when
        // this flip completes; isFlipped and flipToFront test for that value.
        flipAnimator = ValueAnimator.ofFloat(0.0f, 180.0f).apply {
            duration = 500
            interpolator = LinearInterpolator()
            //翻转动画
            addUpdateListener {
                val value = it.animatedValue as Float
                flipAngle = value
                invalidate()
            }
            setListener {
                // The finish callback is passed this card view, whereas flipToFront's optional
                // callback takes no argument.
                finish(this@CardView)
            }
            startDelay = delay
            start()
        }
    }

    /** 翻转为正面 */
    fun flipToFront(delay: Long = 0, finish: (() -> Unit)? = null) {
        // 翻转角度等于180度时,做翻转动画
        if (flipAngle != 180.0f) return
        // Unlike flipToBack, this makes no check for a running animator; the exact-180 test alone
        // gates it, and the new animator replaces the stored one.
        flipAnimator = ValueAnimator.ofFloat(180.0f, 0.0f).apply {
            duration = 450
            interpolator = LinearInterpolator()
            //翻转动画
            addUpdateListener {
                val value = it.animatedValue as Float
                flipAngle = value
                invalidate()
            }
            startDelay = delay
            this.setListener(finish)
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val centerX = (width / 2).toFloat()
        val centerY = (height / 2).toFloat()
        canvas.save()
        //用Camera破坏2D空间
        camera.save()
        //变换矩阵重置
        cardMatrix.setTranslate(0f, 0f)
        //小于90度直接旋转,否则补偿180度使图片不镜像
        if (flipAngle < 90f) {
            camera.rotateY(flipAngle)
        } else {
            // Past 90 degrees the back bitmap is drawn, so the angle is shifted by -180 to keep it
            // from being mirrored; for example, 120 becomes a rotation of -60.
            camera.rotateY(flipAngle - 180)
        }
        //应用作用给matrix
        camera.getMatrix(cardMatrix)
        camera.restore()
        //透视分量按屏幕密度修正
        val values = matrixValues
        cardMatrix.getValues(values)
        // Dividing the two perspective terms by the screen density scales down the foreshortening;
        // at density 3 they become a third as large.
        values[Matrix.MPERSP_0] = values[Matrix.MPERSP_0] / density
        values[Matrix.MPERSP_1] = values[Matrix.MPERSP_1] / density
        cardMatrix.setValues(values)
        // Together these translations move the rotation axis to the view's centre: points are
        // shifted so the centre sits at the origin, rotated, then shifted back.
        cardMatrix.preTranslate(-centerX, -centerY)
        cardMatrix.postTranslate(centerX, centerY)
        //按角度用matrix绘制正面或反面图片
        if (flipAngle < 90f) {
            frontBitmap?.let {
                canvas.drawBitmap(it, cardMatrix, strokePaint)
            }
        } else {
            backBitmap?.let {
                canvas.drawBitmap(it, cardMatrix, strokePaint)
            }
        }
    }

    /** 初始化布局、位置和图片 */
    init {
        // 设置布局参数
        val width = card.size.width * blackboardPercent
        val height = card.size.height * blackboardPercent
        // The size is the card's size scaled by blackboardPercent; for example, 300x200 at 0.5
        // gives a 150x100 layout.
        layoutParams = RelativeLayout.LayoutParams(width.toInt(), height.toInt())

        //初始化位置
        // 设置初始位置
        x = card.pos.x * parentWidth
        y = card.pos.y * parentHeight
        cardRect.apply {
            left = x
            top = y
            right = x + width
            bottom = y + height
        }
        // 初始化图片
        frontBitmap = loadBitmap("$coursePath" + "resource/" + card.back_image.courseImagePath(),
            width, height)
        backBitmap = loadBitmap("$coursePath" + "resource/" + card.image.courseImagePath(), width,
            height)

        strokePaint.apply {
            color = Color.RED
            isAntiAlias = true
            style = Paint.Style.STROKE
        }
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false)
    }





    /**
     * Decodes the file and scales it to exactly width by height; for example, a 600x400 image
     * scaled to 150x100 uses factors of 0.25 and 0.25. When the file does not exist, it returns a
     * blank ARGB_4444 bitmap of that size instead.
     */
    private fun loadBitmap(path: String, width: Float, height: Float): Bitmap {
        val file = File(path)
        val bitmap = if (file.exists()) {
            val sourceBitmap = BitmapFactory.decodeFile(path)
            val matrix = Matrix().apply {
                preScale(width / sourceBitmap.width, height / sourceBitmap.height)
            }
            Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height,
                matrix, false).apply {
                // When a scaled copy is made, the decoded source is released here.
                if (this !== sourceBitmap) sourceBitmap.recycle()
            }
        } else {
            Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_4444)
        }
        return bitmap
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 回收Bitmap资源
        frontBitmap?.recycle()
        backBitmap?.recycle()
    }
}
