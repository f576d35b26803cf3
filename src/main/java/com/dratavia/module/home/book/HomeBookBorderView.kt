/*
 * Paints a grey ring: a rounded rectangle filling the view, with a smaller rounded rectangle cut
 * out of its middle.
 */
package com.dratavia.module.home.book

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.home.R

class HomeBookBorderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr:Int = 0):View(context,attrs,defStyleAttr){

    private val borderWidth = context.dimen(R.dimen.pt_2)
    private val innerRadius = context.dimen(R.dimen.pt_5)

    private val path = Path()
    private val paint = Paint()
    private val outerRect = RectF()
    private val innerRect = RectF()

    init {
        paint.color = Color.parseColor("#CCCCCC")
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas?) {
        path.reset()
        outerRect.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
        path.addRoundRect(outerRect,borderWidth,borderWidth,Path.Direction.CW)
        // The hole is inset by twice borderWidth, e.g. a 2 px border on a 100 px view leaves a
        // hole from 4 to 96.
        innerRect.set(borderWidth *2f, borderWidth *2f, measuredWidth - borderWidth *2f, measuredHeight - borderWidth *2f)
        // The counterclockwise winding against the clockwise outer shape makes the overlap cancel
        // under the default nonzero fill, so only the ring is filled.
        path.addRoundRect(innerRect,innerRadius,innerRadius,Path.Direction.CCW)
        canvas?.drawPath(path,paint)
        super.onDraw(canvas)
    }
}
