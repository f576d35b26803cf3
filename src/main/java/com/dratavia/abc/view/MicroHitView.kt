/*
 * Arranges one MicroHitTextView per string in rows that wrap at the parent's measured width, then
 * colors or animates them by AnswerHit results. Positioning happens during measurement: onMeasure
 * places every child and onLayout does nothing. setTexts rebuilds the children and, when passed
 * initialized false, posts compactText, which shrinks them all if they need more than three rows.
 * The mark methods pair results with children by index; markHits also stores its list for
 * markWrong and isReady.
 */
package com.dratavia.abc.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import com.dratavia.core.R
import com.dratavia.abc.bean.AnswerHit

/**
 * 自动换行排列的命中文本视图
 */
class MicroHitView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private var texts: List<String>? = null
    private var lineCount = 0
    private var viewWidth = 0
    private var viewHeight = 0

    private val spacing: Int
    private val textSize: Float
    private val textColor: Int
    private val correctColor: Int
    private val wrongColor: Int
    private val density: Float
    private val topPadding: Int
    private val sidePadding: Int

    private var compact = false

    private var initialized = false

    init {
        val resources = context.resources
        density = resources.displayMetrics.density
        // Attributes are read by position in R.styleable.MicroHitView, so indexes 0 to 6 must
        // follow that array's order; defaults scale with density, e.g. 14 * 2.0 = 28 px text at
        // density 2.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.MicroHitView)
        textSize = attributes.getDimension(6, 14 * density)
        textColor = attributes.getColor(3, Color.BLACK)
        correctColor = attributes.getColor(4, Color.parseColor("#28c86e"))
        wrongColor = attributes.getColor(5, Color.parseColor("#ff8c64"))
        spacing = attributes.getDimension(2, (8 * density)).toInt()
        topPadding = attributes.getDimension(1, (10 * density)).toInt()
        sidePadding = attributes.getDimension(0, (10 * density)).toInt()
        attributes.recycle()
        clipChildren = false
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        MeasureSpec.getMode(widthMeasureSpec)
        MeasureSpec.getMode(heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)

        val heightArr = getMultiTotalHeight()

        // Width is the widest row less one trailing spacing plus both side paddings, capped at the
        // spec size; height ignores the spec. E.g. children of 100 and 84 px on one row, spacing
        // 16, sidePadding 20: the row reaches 216, giving 216 - 16 + 40 = 240.
        setMeasuredDimension(Math.min(heightArr[0], viewWidth), heightArr[1])
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // layout在onMeasure中已经调用
    }

    /**
     * 摆放子View并返回[宽度, 高度]
     */
    private fun getMultiTotalHeight(): Array<Int> {
        var count = 1
        var totalHeight = 0
        var totalWidth = 0
        var maxLineWidth = 0
        var top = 0
        // Rows wrap at the parent's measured width; while the parent reports 0 the size is 0 by 0
        // and no child is positioned.
        val maxWidth = (parent as ViewGroup).measuredWidth
        if (maxWidth == 0) {
            return arrayOf(0, 0)
        }

        val childCount = childCount
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val width = child.measuredWidth
            val height = child.measuredHeight
            totalWidth += width + spacing
            // A child that overflows starts a new row whose running width is its own width plus
            // spacing. top advances by this child's height and totalHeight is rows times the last
            // child's height, so both are exact only when children share one height.
            if (totalWidth > maxWidth) {
                count++
                top += height
                totalWidth = width + spacing
            }

            // E.g. after a 100 px child, an 84 px child with spacing 16 and sidePadding 20 gets
            // left = 216 - 84 - 16 + 20 = 136.
            val left = totalWidth - width - spacing + sidePadding
            val right = left + width
            val bottom = top + height
            child.layout(left, top, right, bottom)

            maxLineWidth = Math.max(maxLineWidth, totalWidth)
            totalHeight = count * height
        }
        lineCount = count
        return arrayOf(maxLineWidth - spacing + sidePadding * 2, totalHeight)
    }

    fun setInit(initialized: Boolean) {
        this.initialized = initialized
    }

    /**
     * Before any markHits, hits is null and only initialized counts; an empty markHits list makes
     * the view ready regardless.
     */
    fun isReady(): Boolean {
        return initialized || hits?.size == 0
    }

    fun setTexts(texts: List<String>?, initialized: Boolean = true) {
        this.initialized = initialized
        if (!initialized) {
            compact = false
        }

        this.texts = texts
        removeAllViews()

        texts?.forEach { it.length }

        texts?.forEach {
            val textView = MicroHitTextView(context)
            textView.textSize = if (compact) textSize * 3 / 4f else textSize
            textView.textColor = textColor
            textView.text = it.trim()
            textView.tag = 0
            if (!compact) {
                textView.setPadding(0, topPadding / 2, 0, 0)
            }
            addView(textView)
        }

        if (!initialized) {
            (this.parent as ViewGroup).post {
                compactText()
            }
        }
    }

    /**
     * Counts rows like getMultiTotalHeight but measures each child unconstrained (spec 0 is
     * UNSPECIFIED) and wraps on >=, so a row that exactly fills the parent counts as overflowing
     * here.
     */
    private fun getLines(): Int {
        // 解析行数
        var count = 1
        var totalWidth = 0
        val maxWidth = (parent as ViewGroup).measuredWidth

        val childCount = childCount
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.measure(0, 0)
            val width = child.measuredWidth
            totalWidth += width + spacing
            if (totalWidth >= maxWidth) {
                count++
                totalWidth = width + spacing
            }
        }
        return count
    }

    /**
     * Shrinks existing children in place and drops their top padding; setting compact makes later
     * setTexts calls with initialized true build children at the reduced size until a call with
     * initialized false resets it.
     */
    private fun compactText() {
        val lines = getLines()
        if (lines > 3) {
            compact = true
            val size = childCount
            for (index in 0 until size) {
                val child = getChildAt(index) as MicroHitTextView
                child.setPadding(0, 0, 0, 0)
                child.textSize = child.textSize * 3 / 4f
            }
        }
    }

    /**
     * Any hit other than 1 shakes as wrong. Indexes past the last child are skipped, since
     * getChildAt returns null and the as? cast yields null.
     */
    fun markHits(hits: List<AnswerHit>) {
        this.hits = hits.toTypedArray()
        hits.forEachIndexed { index, textHit ->
            if (textHit.hit == 1) {
                (getChildAt(index) as? MicroHitTextView)?.highlight(correctColor)
            } else {
                (getChildAt(index) as? MicroHitTextView)?.shake(wrongColor)
            }
        }
    }

    fun markWrong() {
        // Only hit == 0 shakes here, unlike markHits.
        hits?.forEachIndexed { index, textHit ->
            if (textHit.hit == 0) {
                (getChildAt(index) as? MicroHitTextView)?.shake(wrongColor)
            }
        }
    }

    /**
     * Reads the array passed in, not the stored hits, and leaves hits unchanged.
     */
    fun markCorrect(hits: Array<AnswerHit>) {
        hits.forEachIndexed { index, textHits ->
            if (textHits.hit == 1) {
                (getChildAt(index) as? MicroHitTextView)?.scaleUp(correctColor)
            }
        }
    }

    private var hits: Array<AnswerHit>? = null
}
