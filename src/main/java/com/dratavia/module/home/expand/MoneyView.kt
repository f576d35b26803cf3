/*
 * Paints a currency prefix ("¥" by default) before a TextView's own text and an optional suffix at
 * its right edge, styled from the MoneyView attributes through a separate Paint. The constructor
 * measures the first glyph of each into prefixRect and textRect, onMeasure widens the view by
 * those widths, and onDraw shifts the TextView's text right by the prefix width.
 */
package com.dratavia.module.home.expand

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

import com.dratavia.module.home.R

class MoneyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextView(context, attrs, defStyleAttr) {

    private var paint = Paint()
    private var textRect = Rect()
    private var prefixRect = Rect()

    private var moneyEndText = "" //尾部文字
    private var moneyText = "¥"

    init {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.MoneyView)
        moneyEndText = typedArray.getString(R.styleable.MoneyView_money_end_text) ?: ""
        // The money_text attribute is read only when a suffix is set; without a suffix the prefix
        // stays "¥".
        if (moneyEndText.isNotEmpty()) {
            moneyText = typedArray.getString(R.styleable.MoneyView_money_text) ?: ""
        }
        paint.textSize = typedArray.getDimension(R.styleable.MoneyView_money_size, 36f)
        paint.color = typedArray.getColor(R.styleable.MoneyView_money_color, Color.WHITE)
        if (typedArray.getBoolean(R.styleable.MoneyView_money_bold, false)) {
            paint.typeface = Typeface.DEFAULT_BOLD
        }
        if (typedArray.getBoolean(R.styleable.MoneyView_money_delete_line, false)) {
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            // Strike-through goes on both this paint and the TextView's own paint, so the symbols
            // and the amount are crossed together.
            getPaint().flags = getPaint().flags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        typedArray.recycle()

        paint.isAntiAlias = true
        // textRect holds the suffix's first glyph, or the prefix's when there is no suffix; only
        // the first character is measured either way.
        if (moneyEndText.isNotEmpty()) {
            paint.getTextBounds(moneyEndText, 0, 1, textRect)
        } else {
            paint.getTextBounds(moneyText, 0, 1, textRect)
        }
        if (moneyText.isNotEmpty()) {
            paint.getTextBounds(moneyText, 0, 1, prefixRect)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Widens the TextView result by the prefix and suffix glyphs so the extra symbols drawn in
        // onDraw are not clipped.
        val extra = if (moneyEndText.isNotEmpty()) textRect.width() + prefixRect.width() else textRect.width()
        // For example, a 20 px prefix and an 18 px suffix add 38 px, while with no suffix only the
        // prefix width held in textRect is added.
        setMeasuredDimension(measuredWidth + extra, measuredHeight)
    }

    override fun onDraw(canvas: Canvas?) {

        if (moneyText.isNotEmpty()) {
            canvas?.drawText(moneyText, 0f, baseline.toFloat(), paint)
        }
        val move = if (moneyText.isNotEmpty()) prefixRect.width().toFloat() else 0f
        canvas?.run {
            // restoreToCount undoes the translation even if super.onDraw throws, so the suffix
            // below is drawn in unshifted coordinates.
            val count = save()
            translate(move, 0f)
            try {
                super.onDraw(this)
            } finally {
                restoreToCount(count)
            }
        }

        if (moneyEndText.isNotEmpty()) {
            // measuredWidth already includes the width added in onMeasure, so the suffix lands in
            // that extra strip.
            canvas?.drawText(moneyEndText, (measuredWidth - textRect.width()).toFloat(), baseline.toFloat(), paint)
        }
    }
}
