/*
 * Image view that clips its image to a rectangle with separately sized rounded corners, and can
 * widen itself by a fixed amount to show a filled strip to the right of the image. Attributes are
 * read once at construction, and a single corner radius, when set, overrides all four. onMeasure
 * records the requested width when widening is on, and onDraw builds the fill and clip paths from
 * that width and the radii before the image is drawn.
 */
package com.dratavia.abc.nhome.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView
import com.dratavia.core.R

class RoundCornerImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    private val clipPath = Path()       //裁剪视图的路径
    private val borderPath = Path()     //裁剪视图的外框路径
    private val fillPaint = Paint()     //边框以外的填充画笔
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG) //边框画笔

    private var topLeftRadius = 0f
    private var bottomLeftRadius = 0f
    private var topRightRadius = 0f
    private var bottomRightRadius = 0f

    //在测量宽度基础上额外增加的宽度
    private var extraWidth: Int = 0

    //是否在右侧扩展额外宽度
    private var squareWidth: Boolean = false

    //只有一个圆角半径
    private var cornerRadius: Float = 0f

    /**
     * Width requested by the parent before the extra width is added; it is set only when
     * squareWidth is on and serves as the right edge of the clip.
     */
    private var viewWidth: Int = 0

    init {
        //获取XML中定义的属性信息
        val typArr = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView)
        //左上角圆角
        topLeftRadius = typArr.getDimension(2, 0f)
        //左下角圆角
        bottomLeftRadius = typArr.getDimension(1, 0f)
        //右上角圆角
        topRightRadius = typArr.getDimension(4, 0f)
        //右下角圆角
        bottomRightRadius = typArr.getDimension(3, 0f)
        //是否扩展额外宽度
        squareWidth = typArr.getBoolean(7, false)
        //统一控制圆角半径
        cornerRadius = typArr.getDimension(0, 0f)
        //背景色
        val bgColor = typArr.getColor(5, resources.getColor(R.color.white))
        //稍微扩大宽度
        extraWidth = typArr.getDimensionPixelOffset(6, 0)
        typArr.recycle()
        //处理统一控制圆角半径逻辑
        applyCornerRadius()
        fillPaint.color = bgColor
        fillPaint.style = Paint.Style.FILL
    }

    private fun applyCornerRadius() {
        // Zero means unset, so the per-corner values stand; for example, 8 px here sets all four
        // corners to 8 px.
        if (cornerRadius != 0f) {
            topLeftRadius = cornerRadius
            bottomLeftRadius = cornerRadius
            bottomRightRadius = cornerRadius
            topRightRadius = cornerRadius
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (squareWidth) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec)
            // Both sizes come straight from the specs, ignoring the image, so a 200 px width spec
            // plus 20 px of extraWidth gives a view 220 px wide.
            setMeasuredDimension(viewWidth + extraWidth, MeasureSpec.getSize(heightMeasureSpec))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onDraw(canvas: Canvas?) {
        // With every radius at zero, no path is built and the image draws unclipped, even when
        // squareWidth is on, and the extra strip gets no fill.
        if (topLeftRadius != 0f || bottomLeftRadius != 0f || bottomRightRadius != 0f || topRightRadius != 0f) {
            //每次绘制前清空上一次的路径
            clipPath.reset()
            // Both paths are reused fields, so they are emptied before each rebuild to keep
            // outlines from piling up.
            borderPath.reset()
            //圆角逻辑的定义
            if (squareWidth) {
                // This outline spans the full width, extra strip included, and is filled with the
                // background color, so the area between viewWidth and width shows that color.
                borderPath.moveTo(topLeftRadius, 0f)
                borderPath.lineTo(viewWidth - topRightRadius, 0f) //上部水平边
                borderPath.quadTo(
                    width.toFloat(),
                    0f,
                    width.toFloat(),
                    topRightRadius
                ) //右上角圆角
                borderPath.lineTo(
                    width.toFloat(),
                    height.toFloat() - bottomRightRadius
                ) //右侧垂直边
                borderPath.quadTo(
                    width.toFloat(), height.toFloat(),
                    viewWidth - bottomRightRadius, height.toFloat()
                ) //右下角圆角
                borderPath.lineTo(bottomLeftRadius, height.toFloat()) //底部水平边
                borderPath.quadTo(
                    0f,
                    height.toFloat(),
                    0f,
                    height.toFloat() - bottomLeftRadius
                ) //左下角圆角
                borderPath.lineTo(0f, topLeftRadius) //左侧垂直边
                borderPath.quadTo(0f, 0f, topLeftRadius, 0f) //左上角圆角
                canvas?.drawPath(borderPath, fillPaint)

                // Same outline with its right edge at viewWidth, so the image is confined to the
                // original width.
                clipPath.moveTo(topLeftRadius, 0f)
                clipPath.lineTo(viewWidth - topRightRadius, 0f) //上部水平边
                clipPath.quadTo(
                    viewWidth.toFloat(),
                    0f,
                    viewWidth.toFloat(),
                    topRightRadius
                ) //右上角圆角
                clipPath.lineTo(
                    viewWidth.toFloat(),
                    height.toFloat() - bottomRightRadius
                ) //右侧垂直边
                clipPath.quadTo(
                    viewWidth.toFloat(), height.toFloat(),
                    viewWidth - bottomRightRadius, height.toFloat()
                ) //右下角圆角
                clipPath.lineTo(bottomLeftRadius, height.toFloat()) //底部水平边
                clipPath.quadTo(
                    0f,
                    height.toFloat(),
                    0f,
                    height.toFloat() - bottomLeftRadius
                ) //左下角圆角
                clipPath.lineTo(0f, topLeftRadius) //左侧垂直边
                clipPath.quadTo(0f, 0f, topLeftRadius, 0f) //左上角圆角
                // The clip is set before super.onDraw, and that order is what confines the image
                // drawing.
                canvas?.clipPath(clipPath)
            } else {
                // Each corner is a quadratic curve whose control point is the rectangle's corner.
                // For example, width 100 and a top-right radius of 10 run the top edge to (90, 0),
                // then curve through (100, 0) to (100, 10).
                clipPath.moveTo(topLeftRadius, 0f)
                clipPath.lineTo(width - topRightRadius, 0f) //上部水平边
                clipPath.quadTo(
                    width.toFloat(),
                    0f,
                    width.toFloat(),
                    topRightRadius
                )   //右上角圆角
                clipPath.lineTo(
                    width.toFloat(),
                    height.toFloat() - bottomRightRadius
                ) //右侧垂直边
                clipPath.quadTo(
                    width.toFloat(), height.toFloat(),
                    width - bottomRightRadius, height.toFloat()
                )   //右下角圆角
                clipPath.lineTo(bottomLeftRadius, height.toFloat()) //底部水平边
                clipPath.quadTo(
                    0f,
                    height.toFloat(),
                    0f,
                    height.toFloat() - bottomLeftRadius
                ) //左下角圆角
                clipPath.lineTo(0f, topLeftRadius) //左侧垂直边
                clipPath.quadTo(0f, 0f, topLeftRadius, 0f) //左上角圆角
                canvas?.clipPath(clipPath)
            }
        }
        super.onDraw(canvas)
    }
}
