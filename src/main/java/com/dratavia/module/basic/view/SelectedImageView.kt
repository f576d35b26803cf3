/*
 * Shows one of two drawables from styled attributes, the selected one while the view is selected
 * and the normal one otherwise, combined into a state list that becomes the image.
 */
package com.dratavia.module.basic.view

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.res.getDrawableOrThrow
import com.dratavia.module.basic.R

class SelectedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SelectedImageView)
        // getDrawableOrThrow throws when the attribute is missing, so both siv_normal and
        // siv_selected must be set in the layout.
        val normal = a.getDrawableOrThrow(R.styleable.SelectedImageView_siv_normal)
        val selected = a.getDrawableOrThrow(R.styleable.SelectedImageView_siv_selected)
        a.recycle()

        val list = StateListDrawable()
        // The first matching entry wins, so selected is checked before the default entry.
        list.addState(intArrayOf(android.R.attr.state_selected), selected)
        list.addState(intArrayOf(), normal)
        setImageDrawable(list)
    }

}
