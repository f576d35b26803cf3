/*
 * Draws section headers from a sticky-headers adapter over a RecyclerView, using helpers from the
 * timehop sticky headers library. The constructor chain builds the default helpers: a
 * linear-layout orientation provider, a dimension calculator, a renderer and a header view cache.
 * It hands the same adapter, cache and calculator to the position calculator so all of them agree
 * on each position's header. On every draw pass onDrawOver walks the visible children, keeps those
 * whose header is sticky or that begin a section, computes bounds and draws the header on top.
 */
package com.dratavia.module.home.lesson.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.HeaderPositionCalculator;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.caching.HeaderProvider;
import com.timehop.stickyheadersrecyclerview.caching.HeaderViewCache;
import com.timehop.stickyheadersrecyclerview.calculation.DimensionCalculator;
import com.timehop.stickyheadersrecyclerview.rendering.HeaderRenderer;
import com.timehop.stickyheadersrecyclerview.util.LinearLayoutOrientationProvider;
import com.timehop.stickyheadersrecyclerview.util.OrientationProvider;

public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyRecyclerHeadersAdapter adapter;
    private final HeaderProvider headerProvider;
    private final OrientationProvider orientationProvider;
    private final HeaderRenderer headerDrawer;
    private final DimensionCalculator headerRectCalculator;
    private final HeaderPositionCalculator positionCalculator;

    /**
     * Holds bounds per adapter position and reuses them across frames so drawing does not
     * allocate; entries are added but never removed here.
     */
    private final SparseArray<Rect> headerRects = new SparseArray<>();

    /**
     * Scratch rect that calculateHeaderRect fills with the header view's margins.
     */
    private final Rect headerRect = new Rect();

    /**
     * @param adapter adapter supplying the sticky headers
     */
    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        this(adapter, new LinearLayoutOrientationProvider(),
                new DimensionCalculator());
    }

    private StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider,
                                            DimensionCalculator headerRectCalculator) {
        this(adapter, orientationProvider, headerRectCalculator,
                new HeaderRenderer(orientationProvider),
                new HeaderViewCache(adapter, orientationProvider));
    }

    private StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter, OrientationProvider orientationProvider,
                                            DimensionCalculator headerRectCalculator, HeaderRenderer headerDrawer,
                                            HeaderProvider headerProvider) {
        // The position calculator shares the header cache, so it reads the same header views that
        // onDrawOver draws.
        this(adapter, headerDrawer, orientationProvider, headerRectCalculator, headerProvider, new HeaderPositionCalculator(adapter, headerProvider, orientationProvider, headerRectCalculator));
    }

    private StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter,
                                            HeaderRenderer headerDrawer,
                                            OrientationProvider orientationProvider,
                                            DimensionCalculator headerRectCalculator,
                                            HeaderProvider headerProvider,
                                            HeaderPositionCalculator positionHelper) {
        this.adapter = adapter;
        this.headerProvider = headerProvider;
        this.orientationProvider = orientationProvider;
        this.headerDrawer = headerDrawer;
        this.headerRectCalculator = headerRectCalculator;
        this.positionCalculator = positionHelper;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int itemPosition = parent.getChildAdapterPosition(view);
        // A child with no adapter position, such as one being removed, gets no header.
        if (itemPosition == RecyclerView.NO_POSITION)
            return;

        // Only an item that starts a section, judged for the layout direction, has its header
        // fetched through the cache here.
        boolean isFirstItem = positionCalculator.hasNewHeader(itemPosition, orientationProvider.isReverseLayout(parent));
        if (isFirstItem) {
            View headerView = getHeaderView(parent, itemPosition);
            int orientation = orientationProvider.getOrientation(parent);
            calculateHeaderRect(outRect, headerView, orientation);
        }
    }

    // Only the header margins are measured; outRect is left unchanged.
    private void calculateHeaderRect(Rect outRect, View headerView, int orientation) {
        headerRectCalculator.initMargins(headerRect, headerView);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        // Nothing is drawn for an empty list or for an adapter with no items.
        if (childCount <= 0 || adapter.getItemCount() <= 0)
            return;

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION)
                continue;

            int orientation = orientationProvider.getOrientation(parent);
            // hasNewHeader here holds whether this child's header is the sticky one. A child that
            // is neither that nor the start of a section is skipped.
            boolean hasNewHeader = positionCalculator.hasStickyHeader(child, orientation, position);
            if (!hasNewHeader && !positionCalculator.hasNewHeader(position, orientationProvider.isReverseLayout(parent)))
                continue;

            View header = headerProvider.getHeader(parent, position);
            // A non-sticky header that would begin above the top edge is skipped. For example, a
            // child at y 40 with a header 60 tall is not drawn unless it is in the sticky slot.
            if (!hasNewHeader && child.getY() - header.getHeight() < 0)
                continue;

            // Creates one Rect per position the first time its header is drawn.
            Rect headerOffset = headerRects.get(position);
            if (headerOffset == null) {
                headerOffset = new Rect();
                headerRects.put(position, headerOffset);
            }

            // The bounds are filled in place, with the sticky flag choosing pinned or in-line
            // placement, and then the renderer draws the header into them.
            positionCalculator.initHeaderBounds(headerOffset, parent, header, child, hasNewHeader);
            headerDrawer.drawHeader(parent, canvas, header, headerOffset);
        }

        super.onDrawOver(canvas, parent, state);
    }

    /**
     * This goes through the header cache, so repeated calls for one section can return its cached
     * view.
     */
    public View getHeaderView(RecyclerView parent, int position) {
        return headerProvider.getHeader(parent, position);
    }
}
