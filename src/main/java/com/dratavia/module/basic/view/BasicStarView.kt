/*
 * Lays out a row of square ImageView stars. The count comes from bsv_size (default 5), and the
 * image from bsv_drawable, which is required. setStars marks the first n children as selected, so
 * a state-aware drawable can show them as filled. getStars returns the value passed to the last
 * setStars call.
 */
package com.dratavia.module.basic.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.view.children
import com.dratavia.module.basic.R
import com.dratavia.module.basic.extension.BasicException

class BasicStarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    private var starCount = 0

    init {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.BasicStarView)
        // -1 marks a missing attribute, which makes init throw BasicException.
        val starResourceId = typeArray.getResourceId(R.styleable.BasicStarView_bsv_drawable, -1)
        val starCount = typeArray.getInt(R.styleable.BasicStarView_bsv_size, 5)
        typeArray.recycle()
        if (starResourceId == -1) {
            throw BasicException("bsv_drawable not defined")
        }
        for (i in 0 until starCount) {
            val imageView = ImageView(context)
            imageView.setImageResource(starResourceId)
            addView(imageView)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Stars are square (height x height) and spread evenly across the width
        val space = if (childCount > 1) (measuredWidth - measuredHeight * childCount) / (childCount - 1) else 0
        var start = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.layout(start, 0, start + measuredHeight, measuredHeight)
            start += measuredHeight + space
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The view's own size comes from the default measuring; the children are measured but laid
        // out at the view's height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    fun setStarResource(@DrawableRes resId: Int) {
        this.children.forEach {
            val imageView = it as ImageView
            imageView.setImageResource(resId)
        }
    }

    /**
     * For example, stars = 3 selects children 0, 1 and 2. Any value at or above childCount selects
     * all of them, and 0 or less selects none.
     */
    fun setStars(stars: Int) {
        starCount = stars
        for (i in 0 until childCount) {
            var child = getChildAt(i);
            child.isSelected = stars > i
        }
    }

    /**
     * Returns 0 until setStars is called.
     */
    fun getStars() = starCount
}
