/*
 * Shows lesson steps as titled icons in a row, joined by lines that light up as progress advances.
 * The constructor reads the styled attributes and creates one TextView per comma-separated title,
 * with the step icon above the text. step marks finished children as selected. onMeasure and
 * onLayout place the first three children at the left edge, the centre and the right edge, and
 * onDraw adds the connecting lines and optional discs behind the icons, colouring the lines from
 * step each time it draws.
 */
package com.dratavia.module.home.lesson.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.home.R

class HomeLessonStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Selects each child whose index is below step, so step 2 selects the first two and lets the
     * selector icon show them as done.
     */
    var step = 0
        set(value) {
            field = value
            (0 until childCount).forEach {
                getChildAt(it).isSelected = value > it
            }
        }
    //边框颜色
    private var borderColor = Color.WHITE
    private var lightLineColor = Color.GREEN
    private var normalLineColor = Color.GRAY
    /**
     * Space between an icon's edge and the end of a line; it is also added to the disc radius.
     */
    private val gap = context.dimen(R.dimen.pt_1)


    private val paint = Paint()
    private var drawableSize = 0
    private var lineHeight = 0f

    private var drawDots = false

    init {
        // A ViewGroup skips onDraw by default, and the lines and discs are drawn there.
        setWillNotDraw(false)
        context.obtainStyledAttributes(attrs, R.styleable.HomeLessonStepView).apply {
            val titleColor = getColor(R.styleable.HomeLessonStepView_title_color, Color.BLACK)
            val titleSize = getDimension(R.styleable.HomeLessonStepView_title_size, 16f)
            drawableSize = getDimension(R.styleable.HomeLessonStepView_drawable_size, 16f).toInt()
            normalLineColor = getColor(R.styleable.HomeLessonStepView_line_normal, Color.GRAY)
            lightLineColor = getColor(R.styleable.HomeLessonStepView_line_light, Color.GREEN)
            borderColor = getColor(R.styleable.HomeLessonStepView_hlsv_border_color, Color.GREEN)
            lineHeight = getDimension(R.styleable.HomeLessonStepView_line_height, context.dimen(R.dimen.pt_2))

            drawDots = getBoolean(R.styleable.HomeLessonStepView_drawable_bac, false)

            val resId = getResourceId(R.styleable.HomeLessonStepView_hlsv_icon, R.drawable.home_lesson_step_selector)

            val drawablePadding = getDimension(R.styleable.HomeLessonStepView_drawable_padding, context.dimen(R.dimen.pt_5)).toInt()
            //"第一课,阅读,对练"
            getString(R.styleable.HomeLessonStepView_titles)?.split(",")?.forEach {
                val tv = TextView(context).apply {
                    setTextColor(titleColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
                    val drawable = context.resources.getDrawable(resId)
                    // setCompoundDrawables uses the drawable's existing bounds, so the icon is
                    // sized to drawableSize here.
                    drawable.setBounds(0, 0, drawableSize, drawableSize)
                    setCompoundDrawables(null, drawable, null, null)
                    compoundDrawablePadding = drawablePadding
                    text = it
                }
                addView(tv)
            }
            recycle()
        }

        paint.apply {
            isAntiAlias = true
            color = normalLineColor
            strokeWidth = lineHeight
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Width comes from the spec size and height from the first child; with no children the
        // size from super.onMeasure stays.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        val child = getChildAt(0)
        val dd = MeasureSpec.getSize(widthMeasureSpec)
        child?.let {
            setMeasuredDimension(dd, it.measuredHeight)
        }
    }

    /**
     * Only the first three children are placed, all bottom-aligned: index 0 at the left edge, 1
     * centred and 2 at the right edge.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            when (i) {
                0 -> {
                    child.layout(0, measuredHeight - child.measuredHeight, child.measuredWidth, measuredHeight)
                }
                1 -> {
                    child.layout((measuredWidth - child.measuredWidth) / 2,
                            measuredHeight - child.measuredHeight,
                            (measuredWidth + child.measuredWidth) / 2, measuredHeight)
                }
                2 -> {
                    child.layout(measuredWidth - child.measuredWidth,
                            measuredHeight - child.measuredHeight,
                            measuredWidth, measuredHeight)
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Lines join neighbouring steps only when there are exactly three children.
        if (childCount == 3) {
            for (i in 0..1) {
                val left = getChildAt(i)
                val right = getChildAt(i + 1)
                // Each line runs from just right of the left icon to just left of the right one,
                // offset from each child's centre by half the icon width plus the gap, at the
                // icons' vertical centre.
                val leftX = left.left + left.measuredWidth / 2f + drawableSize / 2 + gap //左边点的x值
                val rightX = right.left + right.measuredWidth / 2f - drawableSize / 2 - gap //右边点的x值
                // Line i lights when step exceeds i + 1: with step 2 the first line is light and
                // the second is normal.
                paint.color = if (step > i + 1) lightLineColor else normalLineColor
                canvas?.drawLine(leftX, drawableSize / 2f, rightX, drawableSize / 2f, paint)
            }
        }

        paint.color = borderColor
        // Draws a border-coloured disc slightly larger than each icon; children draw after onDraw,
        // so the icons sit on top. The cast relies on every child being one of the TextViews added
        // in init.
        if (drawDots) {
            for (i in 0 until childCount) { //绘制一个背景
                val tv = getChildAt(i) as TextView
                val leftX = tv.left + tv.measuredWidth / 2f //中心点的x值
                canvas?.drawCircle(leftX, drawableSize / 2f, drawableSize / 2f + gap, paint)
            }
        }
    }
}
