/*
 * A RelativeLayout whose constructors all funnel into the three-argument one, which lets
 * ViewStyler give it a rounded background from its XML attributes.
 */
package com.dratavia.module.home.ext

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * RelativeLayout styled from its XML attributes by ViewStyler.
 */
open class ExRelativeLayout : RelativeLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // A view built in code has no attrs and keeps its normal background.
        if (attrs != null) ViewStyler.applyStyle(this, context, attrs)
    }
}
