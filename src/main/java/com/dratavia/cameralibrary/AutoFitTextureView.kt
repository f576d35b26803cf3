package com.dratavia.cameralibrary

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import kotlin.jvm.JvmOverloads

/**
 * A [TextureView] that can be adjusted to a specified aspect ratio.
 */
class AutoFitTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.

     * @param width  Relative horizontal size
     * *
     * @param height Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Runs later on the UI thread, so a negative size throws there, not in the caller.
        post {
            if (width < 0 || height < 0) {
                throw IllegalArgumentException("Size cannot be negative.")
            }
            ratioWidth = width
            ratioHeight = height
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // Until a nonzero ratio is set, the view keeps the size the spec gives.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height)
        } else {
            // Example: ratio 4:3 with spec 1080x1920 gives 1080 < 2560, so the measured size is
            // 2160x1620.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width*2, width*ratioHeight/ratioWidth*2)
            } else {
                setMeasuredDimension(ratioWidth*height/ratioHeight*2, height*2)
            }
        }
    }

}
