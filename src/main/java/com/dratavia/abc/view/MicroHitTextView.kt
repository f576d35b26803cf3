/*
 * A text label with an overlaid Lottie animation, inflated from a layout, that reacts to hits with
 * colour changes and short animations. The type field works as a small state: 0 at start, 1 after
 * highlight, 2 after shake. shake runs only from state 0, and highlight runs from any state except
 * 1. scaleUp ignores the state. The Lottie view hides itself after each playback, so it shows only
 * during highlight's burst.
 */
package com.dratavia.abc.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.RelativeLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.abc.extensions.animFinish
import com.dratavia.abc.extensions.finishListener
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible

class MicroHitTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * 0 means untouched, 1 means highlighted and 2 means shaken.
     */
    var type = 0

    var textSize = 0f
        set(value) {
            field = value
            // The size is in pixels, as MicroHitView reads it from its dimension attribute.
            findViewById<TextView>(R.id.tv).setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }

    var textColor = Color.BLACK
        set(value) {
            findViewById<TextView>(R.id.tv).setTextColor(value)
        }

    var text = ""
        set(value) {
            findViewById<TextView>(R.id.tv).text = value
        }

    init {
        // Inflation attaches the children to this layout and must come before every findViewById
        // call.
        View.inflate(context, R.layout.view_microhittextview, this)
        findViewById<TextView>(R.id.tv).typeface = AppSettings.boldTypeface

        findViewById<LottieAnimationView>(R.id.lv).animFinish {
            findViewById<LottieAnimationView>(R.id.lv).invisible()
        }
    }

    /**
     * Can follow a shake, because only state 1 blocks it. The 300 ms scale has no fillAfter, so
     * the view returns to full size, and the Lottie burst plays when the scale ends.
     */
    fun highlight(color: Int) {
        if (type == 1) {
            return
        }
        type = 1
        textColor = color
        val scaleAnim = ScaleAnimation(1f, 1.2f, 1f, 1.2f, width / 2f, height / 2f).apply {
            duration = 300
        }.apply { finishListener {
            findViewById<LottieAnimationView>(R.id.lv).visible()
            findViewById<LottieAnimationView>(R.id.lv).playAnimation()
        } }
        startAnimation(scaleAnim)
    }

    fun shake(color: Int) {
        if (type != 0) {
            return
        }
        type = 2
        textColor = color
        // With REVERSE and repeatCount 2, the rotation runs three 100 ms passes: out to 10°, back,
        // and out again.
        val rotateAnim = RotateAnimation(0f, 10f, width / 2f, height / 2f).apply {
            repeatCount = 2
            duration = 100
            repeatMode = Animation.REVERSE
        }
        startAnimation(rotateAnim)
    }

    /**
     * Does not read or change type, so it can run any number of times.
     */
    fun scaleUp(color: Int) {
        textColor = color
        val scaleAnim = ScaleAnimation(1f, 1.2f, 1f, 1.2f, width / 2f, height / 2f).apply {
            duration = 300
        }
        startAnimation(scaleAnim)
    }
}
