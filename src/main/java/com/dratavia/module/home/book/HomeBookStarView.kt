/*
 * Lays out three star images in a row and selects the first star count of them. Each drawable is
 * looked up by the name home_book_star_<index>_selector.
 */
package com.dratavia.module.home.book

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.children

class HomeBookStarView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,
                                                 defStyleAttr: Int = 0): ViewGroup(context, attributeSet, defStyleAttr){

    init {
        for (i in 0..2){
            addView(ImageView(context).also {
                it.setImageResource(context.resources.getIdentifier("home_book_star_${i}_selector", "drawable", context.packageName))
            })
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x= 0
        // Each star is a square as tall as the view, and the leftover width is split into two
        // equal gaps.
        val spacing = (measuredWidth - measuredHeight * 3) / 2
        children.forEach {
            it.layout(x, 0, measuredHeight + x, measuredHeight)
            // With a 300 × 60 view, the gap is (300 − 180) / 2 = 60, so the stars start at x = 0,
            // 120 and 240.
            x += ( measuredHeight + spacing)
        }
    }

    /**
     * Setting 2 selects the first two stars. Any value of 3 or more selects all of them, and 0 or
     * less selects none.
     */
    var star : Int = 0
        set(value) {
            field = value
            children.forEachIndexed { index, view ->
                (view as ImageView).isSelected = index < value
            }
        }

}
