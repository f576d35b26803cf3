/*
 * Lets a card implementation read a card's view and settings and set its background and padding
 * through one interface.
 */
package com.sollavel.wmzx.cardviewlibrary.impl

import android.graphics.drawable.Drawable
import android.view.View

/**
 * CardViewImpl 看到的卡片：它的 View、背景和内边距
 */
interface CardViewDelegate {
    val cardView: View
    val useCompatPadding: Boolean
    val preventCornerOverlap: Boolean
    val cardBackground: Drawable

    fun setCardBackground(drawable: Drawable)

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int)
}
