/*
 * Sets a view's left or right margin in pixels, but only when its layout params support margins.
 */
package com.dratavia.module.home.util

import android.view.View
import android.view.ViewGroup

/**
 * Changes one margin of a view whose layout params carry margins.
 */
object ViewLayoutHelper {

    @JvmStatic
    fun setLeftMargin(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.leftMargin = margin
            // Assigning the params back makes the view request a new layout.
            view.layoutParams = it
        }
    }

    @JvmStatic
    fun setRightMargin(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.rightMargin = margin
            view.layoutParams = it
        }
    }
}
