/*
 * A text view with the same constructor chain as ExRelativeLayout. The two-argument form passes
 * the platform's textViewStyle, so the theme's text style still applies.
 */
package com.dratavia.module.home.ext

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView styled from its XML attributes by ViewStyler.
 */
open class ExTextView : AppCompatTextView {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.textViewStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (attrs != null) ViewStyler.applyStyle(this, context, attrs)
    }
}
