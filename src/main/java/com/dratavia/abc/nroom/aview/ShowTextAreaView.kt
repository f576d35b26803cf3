/*
 * Places a black, auto-sized text block at a position given as fractions of the parent's size,
 * with its width taken from the detail's size divided by percent. When the block would reach into
 * the bottom 55dp of the parent, compact mode lowers the smallest auto-size text to 8dp and cuts
 * the measured height to the space left above that strip.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat

import com.dratavia.abc.bean.pojo.ActionDetail

class ShowTextAreaView @JvmOverloads constructor(context: Context, val detail: ActionDetail,
                                                 val percent: Float, parentWidth: Int, val parentHeight: Int, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    // True when the text area would reach into the bottom 55dp of the parent
    val compact = detail.size.height / percent  > parentHeight - detail.pos.y * parentHeight - 55 * resources.displayMetrics.density

    init {
        tag = "ShowTextArea_"
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM)
        // Auto-size runs from 19 to 20dp in 1dp steps normally, and from 8 to 20dp when compact,
        // so only compact mode can shrink the text far.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, if (compact) 8 else 19, 20, 1, TypedValue.COMPLEX_UNIT_DIP)
        setLineSpacing(0f, 1.2f)
        setTextColor(Color.BLACK)
        x = detail.pos.x * parentWidth
        y = detail.pos.y * parentHeight
        postDelayed({ text = detail.sentence }, 300)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Example: parentHeight 1000, pos.y 0.5 and density 2 give 1000 - 500 - 110 = 390 px;
        // otherwise the height the text measured itself at is kept.
        val height = if (compact) (parentHeight - detail.pos.y * parentHeight - 55 * resources.displayMetrics.density).toInt()
                     else measuredHeight
        // Width ignores the measure specs: a detail width of 300 with percent 0.5 gives 600 px.
        setMeasuredDimension((detail.size.width / percent).toInt(), height)
    }
}
