/*
 * Interface through which a card's corner rounding, shadow and background colour are handled. Each
 * method is passed the CardViewDelegate it acts on, so one implementation can serve several cards.
 * initialize or initStub sets a card up, the setters and getters then read and change its radius,
 * shadow, elevation and colour, and release drops what the implementation holds.
 */
package com.sollavel.wmzx.customcardview.library

import android.content.Context
import android.content.res.ColorStateList
import com.sollavel.wmzx.cardviewlibrary.impl.CardViewDelegate

/**
 * 卡片的圆角、阴影和背景色的实现，CardView 通过它操作自己的 CardViewDelegate
 */
interface CardViewImpl {
    fun initialize(cardView: CardViewDelegate, context: Context, backgroundColor: ColorStateList,
                   cornerRadius: Float, elevation: Float, radius: Float, maxElevation: Float)

    fun initStub(cardView: CardViewDelegate, context: Context, backgroundColor: ColorStateList,
                 radius: Float, elevation: Float, maxElevation: Float, paddingHorizontal: Int, paddingVertical: Int, maxElevation2: Float)

    fun setShadowSize(cardView: CardViewDelegate, shadowSize: Float)

    fun setRadius(cardView: CardViewDelegate, radius: Float)

    fun getShadowSize(cardView: CardViewDelegate): Float

    fun getMinWidth(cardView: CardViewDelegate): Float

    fun getMinHeight(cardView: CardViewDelegate): Float

    fun getRadius(cardView: CardViewDelegate): Float

    fun setElevation2(cardView: CardViewDelegate, elevation: Float)

    fun getElevation2(cardView: CardViewDelegate): Float

    fun refreshShadow(cardView: CardViewDelegate)

    /**
     * The colour may be null here, but getBackgroundColor returns a non-null ColorStateList, so an
     * implementation has to supply some colour after null is set.
     */
    fun setBackgroundColor(cardView: CardViewDelegate, color: ColorStateList?)

    fun getBackgroundColor(cardView: CardViewDelegate): ColorStateList

    fun resetShadow(cardView: CardViewDelegate)

    fun release()
}
