/*
 * Reads the current screen width and height in pixels from the context's display metrics.
 */
package com.dratavia.abc.utils

import android.content.Context

object ScreenUtils {

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
