/*
 * A FrameLayout card that hands its background, radius and elevation to a CardViewImplLollipop
 * through a delegate. The delegate exposes the card as a view and routes background and padding
 * changes back to the card itself. The card starts white, with a radius and elevation of zero.
 */
package com.sollavel.wmzx.customcardview.library

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.sollavel.wmzx.cardviewlibrary.impl.CardViewDelegate
import com.sollavel.wmzx.cardviewlibrary.impl.CardViewImplLollipop

/**
 * 白色圆角卡片，阴影来自 elevation；子 View 按圆角裁剪
 */
open class CardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private val delegate = object : CardViewDelegate {
        override val cardView: View
            get() = this@CardView
        // Fixed values: compat padding is never asked for, and corner overlap prevention always
        // is.
        override val useCompatPadding: Boolean = false
        override val preventCornerOverlap: Boolean = true
        override val cardBackground: Drawable
            get() = background

        override fun setCardBackground(drawable: Drawable) {
            background = drawable
        }

        override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
            this@CardView.setPadding(left, top, right, bottom)
        }
    }

    init {
        // Runs when the card is constructed, before the radius or elevation can be set.
        IMPL.initialize(delegate, context, ColorStateList.valueOf(Color.WHITE), 0f, 0f, 0f, 0f)
    }

    /**
     * The radius is read and written through the implementation rather than stored in the card.
     */
    var radius: Float
        get() = IMPL.getRadius(delegate)
        set(value) = IMPL.setRadius(delegate, value)

    fun setCardElevation(elevation: Float) {
        IMPL.setElevation2(delegate, elevation)
    }

    companion object {
        /**
         * A single implementation serves every card, and each call passes that card's delegate.
         */
        private val IMPL: CardViewImpl = CardViewImplLollipop()
    }
}
