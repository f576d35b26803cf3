/*
 * Draws a horizontal row of medal drawables, one for each number in images, and finds each
 * drawable by building a resource name from that number. The width and gap are read once from
 * styled attributes when the view is built. onMeasure sizes the view to fit the row exactly, and
 * onDraw lays the drawables out left to right at the measured height.
 */
package com.dratavia.abc.module.step.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.dratavia.abc.module.step.R

class StepMedalImages @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * The width follows the number of medals, so a new list is measured again and redrawn.
     */
    var images: List<Int>? = null
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }
    private var imageWidth = 0
    private var imagePadding = 0

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.StepMedalImages)
        // Both sizes default to 0 when the attribute is unset, and toInt drops any fraction of a
        // pixel.
        imageWidth = typedArray.getDimension(R.styleable.StepMedalImages_smi_width, 0F).toInt()
        imagePadding = typedArray.getDimension(R.styleable.StepMedalImages_smi_pad, 0F).toInt()
        typedArray.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        images?.let {
            var left = 0
            // Each entry is a number inside the drawable name, not a position in a list, so every
            // entry needs a matching step_medal_ drawable; getIdentifier returns 0 when no
            // resource has that name.
            it.forEach { index ->
                val drawable =
                    this.resources.getDrawable(
                        this.resources.getIdentifier(
                            "step_medal_$index",
                            "drawable",
                            context.packageName
                        )
                    )
                // Each drawable is stretched to imageWidth by the full measured height.
                drawable.setBounds(left, 0, left + imageWidth, measuredHeight)
                // The step is one width plus one gap, which is the same sum onMeasure uses.
                left += imageWidth + imagePadding
                drawable.draw(canvas)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With 3 images, width 40 and padding 8, the width is 3*40 + 2*8 = 136; no images is 0.
        val count = images?.size ?: 0
        // The height is the spec size whatever the spec mode, and the width does not look at the
        // parent's spec.
        setMeasuredDimension(
            count * imageWidth + (count - 1).coerceAtLeast(0) * imagePadding,
            MeasureSpec.getSize(heightMeasureSpec)
        )
    }
}
