/*
 * Draws a horizontal three-step progress row: a circle for each label, lines joining the circles,
 * and each label centered under its circle, with colors taken from the matching entry in statuses.
 * Colors, sizes and spacing come from XML attributes with resource defaults. onMeasure sizes the
 * view from the label widths and the spacing, and onDraw places the circles with that same
 * spacing.
 */
package com.dratavia.abc.nhome.views

import android.content.Context
import com.dratavia.core.AppSettings.mediumTypeface
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.dratavia.core.R

class LessonProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleInt: Int = 0
): View(context, attrs, defStyleInt) {
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG)      //已完成的画笔
    private val inactivePaint = Paint(Paint.ANTI_ALIAS_FLAG)    //未完成的画笔
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)       //文字的画笔

    //文本标题
    private var labels: Array<String> = arrayOf<String>(
        resources.getString(R.string.preview),
        resources.getString(R.string.start_class),
        resources.getString(R.string.lianyilian)
    )

    private val textBounds = Rect()
    //状态的集合
    var statuses: MutableList<Boolean> = ArrayList()
        set(value) {
            // Assigning a new list redraws, but changing the current list in place does not. Once
            // the list is non-empty it needs an entry for each label, because onDraw reads
            // statuses[i] for every label index.
            field = value
            invalidate()
        }
    private var textSize: Float = 0f
    private var paddingTop: Float = 0f
    private var labelSpacing: Float = 0f
    private var circleRadius: Float = 0f
    /**
     * X of the previous circle, where the next connecting line starts.
     */
    private var lastX: Float = 0f

    init {
        //获取XML中定义的属性
        val typedArr = context.obtainStyledAttributes(attrs, R.styleable.LessonProgressView)
        //设置填充颜色
        val fillColor = typedArr.getColor(1, resources.getColor(R.color.color_19AA41))
        //设置未填充颜色
        val unFillColor = typedArr.getColor(7, resources.getColor(R.color.color_DADADA))
        //设置文本颜色
        val textColor = typedArr.getColor(3, resources.getColor(R.color.color_999999))
        //文本大小
        textSize = typedArr.getDimension(5, resources.getDimension(R.dimen.pt_11))
        //文字与圆之间的间距
        paddingTop = typedArr.getDimension(6, 0f)
        //间隔宽度
        labelSpacing = typedArr.getDimension(4, resources.getDimension(R.dimen.pt_50))
        //圆的半径
        circleRadius = typedArr.getDimension(0, resources.getDimension(R.dimen.pt_6))
        //线宽
        val strokeWidth = typedArr.getDimension(2, resources.getDimension(R.dimen.pt_2))
        //回收typedArr资源
        typedArr.recycle()
        //文本画笔设置
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = textSize
        textPaint.color = textColor
        textPaint.typeface = mediumTypeface
        //进度的画笔设置
        activePaint.color = fillColor
        activePaint.style = Paint.Style.FILL
        activePaint.strokeWidth = strokeWidth
        //未执行进度的画笔设置
        inactivePaint.set(activePaint)
        // inactivePaint has just copied every activePaint setting, so the two differ only in
        // color.
        inactivePaint.color = unFillColor
    }

    /**
     * 测量
     * @param widthMeasureSpec 宽度
     * @param heightMeasureSpec 高度
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Width is half the first label's width plus half the width of all labels joined with ",
        // ", plus the gaps. For example, 40 px, 200 px and a spacing of 50 give 20 + 100 + 100 =
        // 220.
        textPaint.getTextBounds(labels[0], 0, labels[0].length, textBounds)
        //计算测量宽度
        val measuredWidth = textBounds.width() / 2f + textPaint.measureText(labels.joinToString()) / 2f + (labels.size - 1) * labelSpacing
        //计算测量高度
        val measuredHeight = 2 * circleRadius + paddingTop + textPaint.fontSpacing + context.resources.getDimension(R.dimen.pt_5)
        // Height is the circle's diameter, the gap, one line of text and a fixed extra margin.
        setMeasuredDimension(resolveSize(measuredWidth.toInt(), widthMeasureSpec), resolveSize(measuredHeight.toInt(), heightMeasureSpec))
    }

    /**
     * 绘制
     * @param canvas 画布
     */
    override fun onDraw(canvas: Canvas?) {
        // An empty statuses list leaves the view blank.
        super.onDraw(canvas)
        //1. 循环绘制每个圆圈和线段
        if(statuses.size > 0) {
            var i = 0
            var halfTextWidth = 0f
            labels.forEach { label ->
                val paint = if(statuses[i]) {
                    activePaint
                } else {
                    inactivePaint
                }
                textPaint.getTextBounds(label, 0, label.length, textBounds)
                // Circles sit at a fixed step from the first one. With a first label 40 px wide
                // and a spacing of 50, the centers fall at 20, 70 and 120.
                val pointX = if(i == 0) {
                    textBounds.width() / 2f
                } else {
                    i * labelSpacing + halfTextWidth
                }
                // Lines run at the height of the circle centers, from the right edge of the
                // previous circle to the left edge of this one, in this step's color.
                if(i != 0) {
                    //需要绘制线段
                    canvas?.drawLine(lastX + circleRadius, circleRadius, pointX - circleRadius, circleRadius, paint)
                } else {
                    halfTextWidth = (textBounds.width() / 2f).toFloat()
                }
                canvas?.drawCircle(pointX, circleRadius, circleRadius, paint)
                // The baseline sits two radii plus the gap plus one font spacing below the top,
                // and the left edge is set so the text is centered on pointX.
                canvas?.drawText(label, pointX - textBounds.width() /2f, 2 * circleRadius + paddingTop + textPaint.fontSpacing, textPaint)
                lastX  = pointX
                i++
            }
        }
    }
}
