/*
 * Clips an image to a rounded rectangle whose four corner radii come from the CornerImageView
 * styleable attributes, each defaulting to 0. onDraw rebuilds one shared Path from the current
 * size on every draw. It traces the straight edges, joins them with quadratic curves at the
 * corners, clips the canvas to that path, and then lets AppCompatImageView draw the image inside
 * it. When the view is too small for the radii, the clip is skipped and the image draws with
 * square corners.
 */
package com.dratavia.module.home.lesson.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.dratavia.module.home.R
import kotlin.math.max

class CornerImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Radii are pixel sizes read once in init with getDimension, and nothing changes them
     * afterwards.
     */
    private var topLeftRadius: Float
    private var bottomLeftRadius: Float
    private var topRightRadius: Float
    private var bottomRightRadius: Float

    /**
     * Reused across draws, and reset clears the previous outline before each rebuild.
     */
    private val path = Path()

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView)
        topLeftRadius = typedArray.getDimension(R.styleable.CornerImageView_topLeftRadius, 0f)
        bottomLeftRadius = typedArray.getDimension(R.styleable.CornerImageView_bottomLeftRadius, 0f)
        topRightRadius = typedArray.getDimension(R.styleable.CornerImageView_topRightRadius, 0f)
        bottomRightRadius = typedArray.getDimension(R.styleable.CornerImageView_bottomRightRadius, 0f)
        typedArray.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        //避免左上和右上或者左下和右下半径总长大于自身宽度
        val composedWidth = max(topLeftRadius, bottomLeftRadius) + max(topRightRadius, bottomRightRadius)
        // Example: top-left 20, bottom-left 10, top-right 30 and bottom-right 5 give a
        // composedWidth of 20+30=50 and a composedHeight of 30+10=40. A 100 by 40 view is
        // therefore drawn unclipped, because the height test is strict.
        val composedHeight = max(topLeftRadius, topRightRadius) + max(bottomLeftRadius, bottomRightRadius)
        if (width >= composedWidth && height > composedHeight) {
            path.apply {
                reset()
                moveTo(topLeftRadius, 0f)
                //上接右上
                lineTo(width - topRightRadius, 0f)
                // Using the corner point as the control point gives a curve tangent to both edges,
                // not a true circular arc.
                quadTo(width.toFloat(), 0f, width.toFloat(), topRightRadius)
                //右接右下
                lineTo(width.toFloat(), height - bottomRightRadius)
                quadTo(width.toFloat(), height.toFloat(), width - bottomRightRadius, height.toFloat())
                //下接左下
                lineTo(bottomLeftRadius, height.toFloat())
                quadTo(0f, height.toFloat(), 0f, height - bottomLeftRadius)
                //左接左上
                lineTo(0f, topLeftRadius)
                quadTo(0f, 0f, topLeftRadius, 0f)
            }
            canvas.clipPath(path)
        }
        super.onDraw(canvas)
    }
}
