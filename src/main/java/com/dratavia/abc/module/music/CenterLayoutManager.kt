/*
 * Makes a RecyclerView smooth scroll stop with the target item centered: smoothScrollToPosition
 * starts a scroller whose calculateDtToFit returns the distance between the parent box's center
 * and the child's center.
 */
package com.dratavia.abc.module.music

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * RecycleView实现滑动指定位置,居中显示
 */
class CenterLayoutManager(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
    : LinearLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val smoothScroller = CenterSmoothScroller(recyclerView.context)
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    private class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int,
                                      snapPreference: Int): Int {
            // Example: box 0 to 1000 and view 100 to 300 give 500 - 200 = 300, which moves the
            // view's center onto the box's center. snapPreference is ignored, so the result is the
            // same whatever the scroll direction.
            return boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
        }
    }

}
