/*
 * Draws tablet-only section backgrounds behind a RecyclerView's children and sets the matching
 * item spacing. getItemOffsets reserves horizontal gaps for each child according to its tag (0, 1
 * or 2). onDraw then uses the laid-out child positions to place background bands, an end piece
 * after each tag-2 child and an arrow at the start of each following section. Both methods return
 * early unless AppSession.isPad() is true, and all sizes come from dimension resources read once
 * at construction.
 */
package com.dratavia.module.home.special

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.extension.dpToPx
import com.dratavia.module.home.R

/**
 * 主页分区背景
 */
class PadItemDecoration(context: Context?, resources: Resources, homeKetGuidX: Float) : RecyclerView.ItemDecoration() {

    private val unitBackground = resources.getDrawable(R.drawable.home_ket_unit_bac)
    /**
     * Every size falls back to 0 when no Context is given, so the decoration then works with
     * zero-sized parts and offsets.
     */
    private val unitTop = context?.run { dimenInt(R.dimen.pt_363) } ?: 0
    private val arrowTop = context?.run { dimenInt(R.dimen.pt_456) } ?: 0
    private val unitBottom = context?.run { dimenInt(R.dimen.pt_591) } ?: 0
    private val arrowHeight = context?.run { dimenInt(R.dimen.pt_186) } ?: 0
    private val arrowWidth = context?.run { dimenInt(R.dimen.pt_702) } ?: 0
    private val lastWidth = context?.run { dimenInt(R.dimen.pt_206) } ?: 0
    private val lastTop = context?.run { dimenInt(R.dimen.pt_266) } ?: 0
    private val itemTopOffset = context?.run { dimenInt(R.dimen.pt_290) } ?: 0
    private val lastHeight = context?.run { dimenInt(R.dimen.pt_372) } ?: 0
    private val spacing = context?.run { dimenInt(R.dimen.pt_20) } ?: 0
    private val edgeOffset = context?.run { dimenInt(R.dimen.pt_155) } ?: 0
    private val sideInset = context?.run { dimenInt(R.dimen.pt_64) } ?: 0
    private val endInset = context?.run { dimenInt(R.dimen.pt_233) } ?: 0

    private val firstItemDrawable = resources.getDrawable(R.drawable.home_ket_item_first)
    private val lastItemDrawable = resources.getDrawable(R.drawable.home_ket_item_last)
    private val homeKetGuidX = homeKetGuidX

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.adapter == null || (parent.adapter?.itemCount) == 0) return
        if (!AppSession.isPad()) {
            return
        }
        // findViewWithTag returns the first matching view, so only one tag-0 child takes part
        // below, while the tag-2 children are all gathered a few lines later.
        val hasType0Child = parent.findViewWithTag<View?>(0)
        val hasType2Child = parent.findViewWithTag<View?>(2)
        // When neither tag is present, one band covers the whole visible width, from 50 dp left of
        // the list to sideInset past its right edge.
        if (hasType0Child == null && hasType2Child == null) {
            val left = -50.dpToPx
            val right = parent.width + sideInset
            unitBackground.setBounds(left, unitTop, right, unitBottom)
            unitBackground.draw(c)
            return
        }
        val childList: List<View> = parent.children.filter { it.tag == 2 }.toList()
        val type2ChildCount = childList.count()
        // The second attached tag-2 child, if there is one, bounds the band that follows the
        // first.
        val type2Child = if (type2ChildCount > 1) childList.getOrNull(1) else null



        childList.forEachIndexed { index, view ->
            var left = -50.dpToPx
            var right = (view.x + view.width + edgeOffset).toInt()
            // Only the first tag-2 child opens a band here. If the tag-0 child comes before it in
            // adapter order, judged by the Int stored under home_tag_index on both views, the band
            // starts 5 spacings left of that child instead of off-screen.
            if (index == 0) {
                if (hasType0Child != null) {
                    val type0Index = hasType0Child.getTag(R.id.home_tag_index) as Int
                    val lastType2Index = view.getTag(R.id.home_tag_index) as Int
                    if (type0Index < lastType2Index) {
                        left = hasType0Child.x.toInt() - spacing * 5
                    }
                }
                unitBackground.setBounds(left, unitTop, right, unitBottom)
                unitBackground.draw(c)
            }
            // The end piece is right-aligned to view.x + width + edgeOffset, the same edge the
            // band ends on.
            left = (view.x + view.width - lastWidth + edgeOffset).toInt()
            lastItemDrawable.setBounds(left, lastTop, left + lastWidth, lastTop + lastHeight)
            lastItemDrawable.draw(c)
            // The child attached right after this one in layout order starts the next section. Its
            // band starts 5 spacings before it, which is the gap getItemOffsets gives non-first
            // tag-0 items, and its arrow sits one spacing further left.
            val childIndex = parent.indexOfChild(view) + 1
            val nextView = parent.getChildAt(childIndex)
            if (nextView != null) {
                left = nextView.x.toInt() - spacing * 5
                // Example: with three tag-2 children attached, the band after the first ends at
                // the second child's right edge plus edgeOffset, while the bands after the other
                // two run to sideInset past the list's right edge.
                right = if (index == 0 && type2ChildCount > 1) (type2Child!!.x + type2Child.width + edgeOffset).toInt() else parent.width + sideInset
                unitBackground.setBounds(left, unitTop, right, unitBottom)
                unitBackground.draw(c)
                firstItemDrawable.setBounds(left - spacing, arrowTop, left + arrowWidth - spacing, arrowHeight + arrowTop)
                firstItemDrawable.draw(c)
            }
        }

        // The tag-0 section always gets its arrow here, but its band is drawn here only when no
        // tag-2 child is attached.
        if (hasType0Child != null) {
            val left = hasType0Child.x.toInt() - spacing * 5
            val right = parent.width + sideInset
            if (hasType2Child == null) {
                unitBackground.setBounds(left, unitTop, right, unitBottom)
                unitBackground.draw(c)
            }
            firstItemDrawable.setBounds(left - spacing, arrowTop, left + arrowWidth - spacing, arrowHeight + arrowTop)
            firstItemDrawable.draw(c)
        }
    }

    override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val index = parent.getChildAdapterPosition(view)
        val adpter = parent.adapter
        // True when this child is the last adapter item.
        val isTail = adpter != null && index + 1 == adpter.itemCount
        if (!AppSession.isPad()) {
            return
        }
        val tag = view.tag
        // Tags other than 0, 1 and 2 leave left and right at their incoming values, while every
        // item on a pad gets the same top offset.
        when (tag) {
            0 -> {
                if (index == 0) {
                    // The first adapter item also clears the guide offset. Example: with sideInset
                    // 64 px, spacing 20 px and homeKetGuidX -30, the left offset is 128 + 30 + 100
                    // = 258 px.
                    rect.left = sideInset * 2 + Math.abs(homeKetGuidX).toInt() + spacing * 5
                } else {
                    rect.left = spacing * 5
                }
            }

            1 -> {
                rect.left = sideInset
            }

            2 -> {
                rect.left = sideInset
                // The last adapter item takes four sideInsets on the right, and every other tag-2
                // item takes endInset.
                if (isTail) {
                    rect.right = sideInset * 4
                } else {
                    rect.right = endInset
                }
            }
        }
        rect.top = itemTopOffset
    }

}
