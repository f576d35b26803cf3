/*
 * Row of five star images whose selected state reflects a star count. The stars are laid out as
 * squares sized to the view's height and spread evenly across its width.
 */
package com.dratavia.abc.module.step

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView

class StepLessonStarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attrs, defStyleAttr) {


    var stars = 0
        set(value) {
            // The value is stored without clamping; only the selection below depends on it.
            field = value

            // Selects the first value children: 3 selects indices 0 to 2, and 0 or less selects
            // none.
            for (i in 0 until childCount) {
                val view = getChildAt(i)
                view.isSelected = value > i
            }

        }


    init {

        for (i in 0..4) {
            addView(ImageView(context).apply {
                layoutParams = ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
                scaleType = ImageView.ScaleType.FIT_XY
                setImageResource(R.drawable.step_lesson_star_selector)
            })
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The gap is the width left after five height-sized squares, split over four gaps. Width
        // 500 and height 60 give (500 - 300) / 4 = 50, so the stars start at 0, 110, 220, 330 and
        // 440.
        val marginLeft = (measuredWidth -childCount* measuredHeight)/(childCount-1)

        var left = 0
        for (i in 0..4) {
            getChildAt(i).apply {
                layout(left, 0, left + measuredHeight, this@StepLessonStarView.measuredHeight)
                left += (this@StepLessonStarView.measuredHeight + marginLeft)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Children are measured so each has a measured size, although onLayout sizes them from
        // this view's height.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }
}
