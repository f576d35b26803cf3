/*
 * Lays adapter-created pages out in one horizontal row and moves between them by scrolling this
 * view's own content, so that the current page sits centred. In onTouchEvent, touches feed a
 * VelocityTracker. On release, the target page is chosen from fling velocity or drag distance, and
 * a Scroller animates there through computeScroll and scrollTo. The scrollTo override scales the
 * page where the drag began and its neighbour by drag progress and reports that progress to the
 * callback. A GestureDetector sees every event via dispatchTouchEvent, so onDown resets drag
 * state, onScroll decides interception and onSingleTapUp reports taps on the current or an
 * adjacent page.
 */
package com.dratavia.module.home.lesson.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Scroller
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.module.home.R
import kotlin.jvm.JvmOverloads

class LevelViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr), GestureDetector.OnGestureListener {

    private val viewConfig: ViewConfiguration
    private val scroller: Scroller
    private val gestureDetector: GestureDetector
    private val childRect = Rect()

    /**
     * X of the previous touch event, so each ACTION_MOVE scrolls by only the change since then.
     */
    private var lastX = 0
    private var childWidth = 0
    /**
     * Captured at touch down: scrollTo measures progress from scrollStartX and scales pages around
     * startPage.
     */
    private var scrollStartX = 0
    /**
     * Sum of move deltas in this gesture; positive means the finger moved left, toward the next
     * page.
     */
    private var totalDeltaX = 0
    private var startPage = 0
    private var currentPage = 0
    /**
     * Compared with velocities computed per 1000 ms, so it is in pixels per second.
     */
    private var minFlingVelocity = 0

    //页面点击与滑动的回调
    open interface OnLevelPageChangeCallback {
        fun onPageSelected(position: Int)
        fun onPageScrolled(position: Int, positionOffset: Float)
    }

    private var levelPageChangeCallback: OnLevelPageChangeCallback? = null

    //页面间间距
    private var pageSpace = 0

    //缩放倍数
    private var scale = 0f
    /**
     * Starts true, so touches are taken from children until onScroll sees a mostly vertical move.
     */
    private var intercept = false

    //中心线偏离
    private var verticalBias = 0f
    private var velocityTracker: VelocityTracker? = null


    init {
        viewConfig = ViewConfiguration.get(context)
        scroller = Scroller(context)
        gestureDetector = GestureDetector(context, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LevelViewPager)
        pageSpace = typedArray.getDimension(R.styleable.LevelViewPager_lvp_space, 0f).toInt()
        // Pages that are not shown settle at this scale, 0.8 unless set in XML.
        scale = typedArray.getFloat(R.styleable.LevelViewPager_lvp_scale, 0.8f)
        verticalBias = typedArray.getFloat(R.styleable.LevelViewPager_lvp_vertical_bias, 0.5f)
        typedArray.recycle()
        minFlingVelocity = viewConfig.scaledMinimumFlingVelocity
        intercept = true
    }

    /**
     * Builds one holder per item, all with view type 0, and binds it at once; views are not
     * recycled and nothing here observes later adapter changes.
     */
    fun <VH : RecyclerView.ViewHolder> setAdapter(adapter: RecyclerView.Adapter<VH>) {
        for (i in 0 until adapter.itemCount) {
            val viewHolder = adapter.createViewHolder(this, 0)
            addView(viewHolder.itemView)
            adapter.bindViewHolder(viewHolder, i)
        }
        requestLayout()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Centres the first page horizontally, e.g. width 1080 and childWidth 800 give left 140;
        // each next page sits childWidth + pageSpace further right, so scrolling by n such steps
        // centres page n.
        var childLeft = (measuredWidth - childWidth) / 2
        (0 until childCount).forEach {
            val childView = getChildAt(it)
            // Top follows verticalBias, e.g. height 1000, child 600 and bias 0.5 give top 200.
            var childTop = ((measuredHeight - childView.measuredHeight) * verticalBias).toInt()
            childView.layout(
                childLeft,
                childTop,
                childLeft + childView.measuredWidth,
                childTop + childView.measuredHeight
            )
            if (childRect.left == 0) {
                childRect.set(
                    childLeft,
                    childTop,
                    childLeft + childView.measuredWidth,
                    childTop + childView.measuredHeight
                )
            }

            childLeft += (childWidth + pageSpace)

        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // With no pages the event is consumed but nothing scrolls.
        if (childCount == 0) return true
        val x = event!!.x.toInt()

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker?.addMovement(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a running settle animation so the new drag starts from the current
                // position.
                if (!scroller.isFinished) scroller.abortAnimation()
                totalDeltaX = 0
                scrollStartX = scrollX
                startPage = currentPage
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = lastX - x
                totalDeltaX += deltaX
                // Dragging stops moving the content beyond 1.5 page steps, e.g. 1260 px for an 800
                // px page with 40 px spacing.
                if (Math.abs(totalDeltaX) < (childWidth + pageSpace) * 1.5f) scrollBy(deltaX, 0)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                var mScrollX = 0
                var duration = 500
                // A positive xVelocity means the finger moves right, toward the previous page, so
                // each fling branch also needs totalDeltaX in the same direction.
                velocityTracker?.computeCurrentVelocity(1000)
                val velocity = velocityTracker?.xVelocity ?: 0f

                // A right fling on page 0 springs back to scroll 0 over 1000 ms instead of 500.
                if (velocity > minFlingVelocity && totalDeltaX < 0) {
                    if (currentPage == 0) {
                        duration = 1000
                    } else {
                        currentPage--
                        if (currentPage < 0) {
                            currentPage = 0
                        }
                        mScrollX = currentPage * (childWidth + pageSpace)
                    }
                } else if (velocity < -minFlingVelocity && totalDeltaX > 0) {
                    // A left fling on the last page springs back to that page, also over 1000 ms.
                    if (currentPage == childCount - 1) {
                        mScrollX = (childCount - 1) * (childWidth + pageSpace)
                        duration = 1000
                    } else {
                        currentPage++
                        if (currentPage > childCount - 1) {
                            currentPage = childCount - 1
                        }
                        mScrollX = currentPage * (childWidth + pageSpace)
                    }
                } else {
                    // A slow release under half a step snaps back, e.g. with an 840 px step a 400
                    // px drag returns and 500 px moves one page.
                    if (Math.abs(totalDeltaX) < (childWidth + pageSpace) / 2) {
                        mScrollX = currentPage * (childWidth + pageSpace)
                    } else {
                        if (totalDeltaX > 0) {
                            currentPage++
                            if (currentPage > childCount - 1) {
                                currentPage = childCount - 1
                            }
                            mScrollX = currentPage * (childWidth + pageSpace)
                        } else {
                            currentPage--
                            if (currentPage < 0) {
                                currentPage = 0
                            }
                            mScrollX = currentPage * (childWidth + pageSpace)
                        }
                    }
                }
                // Animates from the current scroll to the target; computeScroll applies each
                // frame.
                scroller.startScroll(scrollX, 0, mScrollX - scrollX, 0, duration)
                invalidate()
                // Released on every up or cancel; the next event obtains a fresh tracker.
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
        // Updated after every event, including ACTION_DOWN, so the first move is measured from the
        // down point.
        lastX = x
        return true
    }

    override fun computeScroll() {
        // Each frame goes through the scrollTo override, so pages keep rescaling while settling.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        if (childCount > 0) {
            val childView = getChildAt(0)
            // Only child 0 sets childWidth, so layout and paging assume every page is that wide.
            childWidth = childView.measuredWidth
        }
    }

    /**
     * positionOffset is progress in page steps from the drag start, e.g. delta 420 with an 840 px
     * step gives 0.5; with scale 0.8, correctOffset is 0.1, the neighbour grows to 0.9 and the
     * start page shrinks to 0.9. Past one step it is clamped, so the neighbour reaches 1 and the
     * start page reaches scale. getChildAt returns null outside the range, so missing neighbours
     * are skipped.
     */
    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x, y)
        var startView = getChildAt(startPage)
        var leftView = getChildAt(startPage - 1)
        var rightView = getChildAt(startPage + 1)
        val delta = x - scrollStartX
        val positionOffset = delta.toFloat() / (childWidth + pageSpace)

        //计算倍数（最小为scale）
        var correctOffset = Math.abs(positionOffset) * (1 - scale)
        if (correctOffset > 1 - scale) {
            correctOffset = 1 - scale
        }
        val scaleTmp = correctOffset + scale

        // Positive delta scrolls toward the next page, so the right neighbour grows; otherwise the
        // left one does.
        if (delta > 0) {
            rightView?.scaleX = scaleTmp
            rightView?.scaleY = scaleTmp
        } else {
            leftView?.scaleX = scaleTmp
            leftView?.scaleY = scaleTmp
        }
        startView?.scaleX = 1 - correctOffset
        startView?.scaleY = 1 - correctOffset
        //回调方法
        levelPageChangeCallback?.onPageScrolled(startPage, positionOffset)
    }

    /**
     * Posted so it runs after layout, when childWidth is known, and calls the base scrollTo to
     * skip the scaling and callback; the callback itself is stored at once.
     */
    fun scrollToPage(position: Int, callback: OnLevelPageChangeCallback) {
        post(object : Runnable {
            override fun run() {
                // -1 (no page chosen) shows page 0.
                val page = if (position == -1) 0 else position
                //直接滚动，不触发缩放与回调
                super@LevelViewPager.scrollTo((childWidth + pageSpace) * page, 0)
                for (i in 0 until childCount) {
                    if (i != page) {
                        val view = getChildAt(i)
                        view.scaleX = scale
                        view.scaleY = scale
                    }
                }
                currentPage = page
                invalidate()
            }
        })
        levelPageChangeCallback = callback
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The detector sees each event before dispatch, including those a child will handle.
        gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    fun setIntercept(intercept: Boolean) {
        this.intercept = intercept
    }

    /**
     * Hit rects are in content coordinates, so scroll offsets are added to the touch point; the
     * current page is checked first, then the left and the right neighbours.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        //判断点击是哪个view,回调点击方法
        var rect = Rect()
        var currentView = getChildAt(currentPage)
        currentView?.getHitRect(rect)
        if (rect.contains(e.x.toInt() + scrollX, e.y.toInt() + scrollY)) {
            levelPageChangeCallback?.onPageSelected(currentPage)
        } else {
            currentView = getChildAt(currentPage - 1)
            currentView?.getHitRect(rect)
            if (getChildAt(currentPage - 1) != null && rect.contains(e.x.toInt() + scrollX, e.y.toInt() + scrollY))
                levelPageChangeCallback?.onPageSelected(currentPage - 1)
            else {
                currentView = getChildAt(currentPage + 1)
                currentView?.getHitRect(rect)
                if (getChildAt(currentPage + 1) != null
                    && rect.contains(e.x.toInt() + scrollX, e.y.toInt() + scrollY)
                )
                    levelPageChangeCallback?.onPageSelected(currentPage + 1)
            }
        }
        return true
    }

    /**
     * Stops intercepting when the vertical move exceeds the horizontal one, e.g. 30 px down and 10
     * px across leaves the gesture with the children.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        //纵向滑动为主时不拦截事件
        intercept = !((e1!!.y - e2!!.y > Math.abs(e1.x - e2.x)) || (e2!!.y - e1.y > Math.abs(e1!!.x - e2.x)))
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Once this returns true, the rest of the gesture goes to onTouchEvent.
        return intercept
    }

    override fun onShowPress(e: MotionEvent?) {

    }

    override fun onDown(e: MotionEvent?): Boolean {
        // Drag start values, also needed when this view takes over a touch whose down went to a child.
        if (e != null) lastX = e.x.toInt()
        totalDeltaX = 0
        scrollStartX = scrollX
        startPage = currentPage
        return true
    }

    /**
     * Flings are judged in onTouchEvent from the VelocityTracker instead.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent?) {

    }
}
