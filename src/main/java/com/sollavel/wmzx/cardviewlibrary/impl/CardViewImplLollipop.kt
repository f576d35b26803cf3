/*
 * The card implementation for API 21 and above. The background is a RoundRectDrawable held by the
 * delegate, and the shadow comes from platform elevation with outline clipping. Radius and shadow
 * size are stored in that drawable. Each setter that changes them recomputes padding through
 * updatePadding, which uses PaddingCalculator only when compat padding is on. refreshShadow and
 * resetShadow both just re-apply the current radius.
 */
package com.sollavel.wmzx.cardviewlibrary.impl

import android.content.Context
import android.content.res.ColorStateList
import androidx.annotation.RequiresApi
import com.sollavel.wmzx.customcardview.library.CardViewImpl
import com.sollavel.wmzx.customcardview.library.PaddingCalculator

@RequiresApi(21)
class CardViewImplLollipop : CardViewImpl {

    override fun initialize(cardView: CardViewDelegate, context: Context, backgroundColor: ColorStateList,
                   cornerRadius: Float, elevation: Float, radius: Float, maxElevation: Float) {
        // initialize must run first, because every other method casts the card background to this
        // drawable. The maxElevation argument is not used here.
        val background = RoundRectDrawable(backgroundColor, cornerRadius)
        cardView.setCardBackground(background)
        val view = cardView.cardView
        // Children are clipped to the outline that the background drawable supplies.
        view.clipToOutline = true
        view.elevation = elevation
        setRadius(cardView, radius)
    }

    override fun initStub(cardView: CardViewDelegate, context: Context, backgroundColor: ColorStateList,
                   radius: Float, elevation: Float, maxElevation: Float, paddingHorizontal: Int, paddingVertical: Int, maxElevation2: Float) {
        TODO("not implemented")
    }

    override fun setShadowSize(cardView: CardViewDelegate, shadowSize: Float) {
        getRoundRectDrawable(cardView).paddingWidth = shadowSize
        updatePadding(cardView)
    }

    override fun setRadius(cardView: CardViewDelegate, radius: Float) {
        getRoundRectDrawable(cardView).setRadius(radius, cardView.useCompatPadding, cardView.preventCornerOverlap)
        updatePadding(cardView)
    }

    override fun getShadowSize(cardView: CardViewDelegate): Float {
        return getRoundRectDrawable(cardView).paddingWidth
    }

    override fun getMinWidth(cardView: CardViewDelegate): Float {
        // The card can be no smaller than two radii, for example 16 for a radius of 8.
        return getRadius(cardView) * 2
    }

    override fun getMinHeight(cardView: CardViewDelegate): Float {
        return getRadius(cardView) * 2
    }

    override fun getRadius(cardView: CardViewDelegate): Float {
        return getRoundRectDrawable(cardView).radius
    }

    override fun setElevation2(cardView: CardViewDelegate, elevation: Float) {
        cardView.cardView.elevation = elevation
    }

    override fun getElevation2(cardView: CardViewDelegate): Float {
        return cardView.cardView.elevation
    }

    fun updatePadding(cardView: CardViewDelegate) {
        // Without compat padding all padding is zero and the shadow size is ignored.
        if (!cardView.useCompatPadding) {
            cardView.setPadding(0, 0, 0, 0)
            return
        }
        val shadowSize = getShadowSize(cardView)
        val radius = getRadius(cardView)
        // Rounding up keeps content outside the shadow area, for example 4.2 becomes 5.
        val hPadding = Math.ceil(PaddingCalculator
            .calculateHorizontalPadding(shadowSize, radius, cardView.preventCornerOverlap).toDouble())
            .toInt()
        val vPadding = Math.ceil(PaddingCalculator
            .calculateVerticalPadding(shadowSize, radius, cardView.preventCornerOverlap).toDouble())
            .toInt()
        cardView.setPadding(hPadding, vPadding, hPadding, vPadding)
    }

    override fun refreshShadow(cardView: CardViewDelegate) {
        setRadius(cardView, getRadius(cardView))
    }

    override fun setBackgroundColor(cardView: CardViewDelegate, color: ColorStateList?) {
        getRoundRectDrawable(cardView).setColor(color)
    }

    override fun getBackgroundColor(cardView: CardViewDelegate): ColorStateList {
        return getRoundRectDrawable(cardView).color
    }


    private fun getRoundRectDrawable(cardView: CardViewDelegate): RoundRectDrawable {
        // Throws ClassCastException if the card background has been replaced with another drawable
        // type.
        return cardView.cardBackground as RoundRectDrawable
    }

    override fun resetShadow(cardView: CardViewDelegate) {
        // Same as refreshShadow: re-applying the radius recomputes the drawable and the padding.
        setRadius(cardView, getRadius(cardView))
    }

    override fun release() {
    }
}
