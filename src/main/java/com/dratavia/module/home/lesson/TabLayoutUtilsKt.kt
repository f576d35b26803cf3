/*
 * Helpers for the lesson tabs: updateIndicator uses reflection on TabLayout's private tab strip to
 * size each tab to its custom view's natural width and space tabs by a dimension resource, and
 * homeToast forwards a message to the shared toast extension.
 */
package com.dratavia.module.home.lesson

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.tabs.TabLayout
import com.dratavia.abc.extensions.toast

/**
 * marginStart is a dimension resource id, resolved here and applied as both left and right margin.
 */
fun TabLayout.updateIndicator(marginStart: Int) {
    try {
        val margin = context.resources.getDimension(marginStart).toInt()
        // Any failure, such as the field missing on this class or a bad cast, is caught below and
        // only printed, leaving tabs handled before it already resized.
        val tabStrip = javaClass.getDeclaredField("slidingTabIndicator")
        tabStrip.isAccessible = true
        val llTab = tabStrip.get(this) as LinearLayout
        llTab.clipChildren = false
        for (i in 0 until llTab.childCount) {
            val child = llTab.getChildAt(i) as ViewGroup
            child.clipChildren = false
            val field = child.javaClass.getDeclaredField("customView")
            field.isAccessible = true
            val mTextView = field.get(child) as View
            child.setPadding(0, 0, 0, 0)

            //重置宽度
            mTextView.measure(0, 0)
            // measure(0, 0) uses unspecified specs, so this is the custom view's natural width,
            // which becomes the tab's exact width.
            val width = mTextView.measuredWidth
            val params = child.layoutParams as LinearLayout.LayoutParams
            params.width = width
            params.leftMargin = margin
            params.rightMargin = margin
            child.layoutParams = params
            child.invalidate()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun homeToast(msg: String) {
    msg.toast()
}
