/*
 * Resizes the compound drawables declared in XML to dtv_width by dtv_height, once, after
 * inflation. Drawables set later are not resized by this code.
 */
package com.dratavia.module.basic.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.dratavia.module.basic.R

class DrawableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private var drawableWidth: Int = 0
    private var drawableHeight: Int = 0

    init {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.DrawableTextView)
        // A missing attribute leaves -1, and the drawable's intrinsic size is used instead.
        drawableWidth = typeArray.getDimension(R.styleable.DrawableTextView_dtv_width, -1f).toInt()
        drawableHeight = typeArray.getDimension(R.styleable.DrawableTextView_dtv_height, -1f).toInt()
        typeArray.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val drawables = compoundDrawables
        drawables.forEach {
            it?.let { d ->
                d.setBounds(
                    0, 0,
                    if (drawableWidth < 0) d.intrinsicWidth else drawableWidth,
                    if (drawableHeight < 0) d.intrinsicHeight else drawableHeight
                )
            }
        }
        if (drawables.any { it != null }) {
            // setCompoundDrawables keeps the bounds set above.
            // setCompoundDrawablesWithIntrinsicBounds would reset them.
            setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
        }
    }

}
