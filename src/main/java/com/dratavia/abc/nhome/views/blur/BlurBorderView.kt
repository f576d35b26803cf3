/*
 * Draws one anti-aliased stroked quadratic curve that runs from (startX, 0) down to (startX,
 * height) and bulges to the right toward a control point placed controlOffset beyond the right
 * edge. The stroke color can be changed at runtime, and any change redraws the view.
 */
package com.dratavia.abc.nhome.views.blur

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.dratavia.core.R

class BlurBorderView @JvmOverloads constructor(context:Context,attrs: AttributeSet? = null,defStyle :Int = 0):View(context,attrs,defStyle) {
    private var strokeWidth = context.resources.getDimension(R.dimen.pt_2)
    private val startX = context.resources.getDimension(R.dimen.pt_82)
    private val controlOffset = context.resources.getDimension(R.dimen.pt_10)
    private val path = Path()
    private val paint = Paint()
    var mBorderColor:Int = Color.parseColor("#80A5DEE9")
        set(value) {
            field = value
            // postInvalidate lets the color be set from any thread, not only the UI thread.
            postInvalidate()
        }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        path.reset()
        path.moveTo(startX,0F)
        // The control point sits at the vertical middle, so the curve's widest point is at half
        // height, with x halfway between startX and measuredWidth + controlOffset.
        path.quadTo(measuredWidth + controlOffset,measuredHeight/2F,startX,measuredHeight.toFloat())

        paint.color = mBorderColor
        paint.isAntiAlias = true
        paint.strokeWidth = strokeWidth
        paint.style = Paint.Style.STROKE
        canvas?.drawPath(path,paint)
    }


}
