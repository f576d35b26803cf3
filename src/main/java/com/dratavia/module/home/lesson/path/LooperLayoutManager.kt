/*
 * Lays items out vertically in an endless loop: after the last position comes position 0, and
 * before position 0 comes the last. onLayoutChildren stacks items from one item height above the
 * top edge down to the bottom edge. Each scrollVerticallyBy first fills the edge the content moves
 * toward with wrapped positions, then shifts all children and recycles those more than one own
 * height past the opposite edge. Because the full dy is always consumed when children exist,
 * scrolling never reaches an end.
 */
package com.dratavia.module.home.lesson.path

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LooperLayoutManager : RecyclerView.LayoutManager() {

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (itemCount <= 0) return// Early return if there are no items
        if (state.isPreLayout) return// Early return during pre-layout
        detachAndScrapAttachedViews(recycler)

        var offsetY = 0
        (0 until itemCount).forEach { position ->
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val width = getDecoratedMeasuredWidth(view)
            val height = getDecoratedMeasuredHeight(view)

            // The first item sits one own height above the top, so a view is ready above the
            // visible area; with 100px items, item 0 spans -100..0 and item 1 spans 0..100.
            if (position == 0) offsetY = -height
            val left = 0
            val top = offsetY
            val right = left + width
            val bottom = top + height
            layoutDecorated(view, left, top, right, bottom)
            offsetY += height
            // Layout stops once the bottom edge is reached. With too few items to fill the height,
            // each item is placed once without wrapping.
            if (offsetY >= this.height) return
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val scrollOffset = fillScrollEdge(dy, recycler, state)
        // Zero only happens when there are no children, so nothing is moved.
        if (scrollOffset == 0) return 0
        // Children move opposite to dy: a positive dy (scrolling down) shifts them up.
        offsetChildrenVertical(-scrollOffset)
        recycleOffscreenViews(dy, recycler, state)
        return scrollOffset
    }

    private fun fillScrollEdge(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (dy > 0) {
            var itemViewBottom = getChildAt(childCount - 1) ?: return 0
            // Views are added while the last child, after moving by dy, ends less than one of
            // its own heights below the bottom edge.
            while (itemViewBottom.bottom - dy < height + itemViewBottom.height) {
                val currentIndex = getPosition(itemViewBottom)
                // Wraps from the last position back to 0.
                val view = if (currentIndex == itemCount - 1) recycler.getViewForPosition(0)
                else recycler.getViewForPosition(currentIndex + 1)
                if (view != null) {
                    addView(view)
                    measureChildWithMargins(view, 0, 0)
                    val width = getDecoratedMeasuredWidth(view)
                    val height = getDecoratedMeasuredHeight(view)
                    // The new view is stacked directly under the previous bottom, at left 0.
                    layoutDecorated(view, 0, itemViewBottom.bottom, width, itemViewBottom.bottom + height)
                    itemViewBottom = view
                    // A view with no height would never advance the edge, so filling stops here.
                    if (height <= 0) break
                } else return dy
            }
        } else {
            var itemViewTop = getChildAt(0) ?: return 0
            // The mirror of the downward case: views are added above the first child until that
            // child's top, after moving by dy, is more than one own height above the top edge.
            while (itemViewTop.top - dy >= -itemViewTop.height) {
                val currentIndex = getPosition(itemViewTop)
                // Wraps from position 0 to the last position.
                val view = if (currentIndex == 0) recycler.getViewForPosition(itemCount - 1)
                else recycler.getViewForPosition(currentIndex - 1)
                if (view != null) {
                    addView(view, 0)
                    measureChildWithMargins(view, 0, 0)
                    val width = getDecoratedMeasuredWidth(view)
                    val height = getDecoratedMeasuredHeight(view)
                    // The new view's bottom is placed on the previous top.
                    layoutDecorated(view, 0, itemViewTop.top - height, width, itemViewTop.top)
                    itemViewTop = view
                    if (height <= 0) break
                } else return 0
            }
        }
        // The whole dy is reported as consumed, so the RecyclerView never sees an edge.
        return dy
    }

    private fun recycleOffscreenViews(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        (0 until childCount).forEach { index ->
            getChildAt(index)?.let {
                if (dy > 0) {
                    // Same one-height margin as filling: with 100px items, a view whose bottom is
                    // at -150 is recycled, while one at -50 is kept.
                    if (it.bottom < -it.height) {
                        removeAndRecycleView(it, recycler)
                    }
                } else {
                    // Going up, a view is recycled only when its top is more than one own height
                    // below the bottom edge.
                    if (it.top > height + it.height) {
                        removeAndRecycleView(it, recycler)
                    }
                }
            }
        }
    }

    override fun canScrollHorizontally(): Boolean = false

    override fun canScrollVertically(): Boolean = true

}
