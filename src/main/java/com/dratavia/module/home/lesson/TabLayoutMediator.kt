/*
 * Keeps a TabLayout and a ViewPager2 in step in both directions, and tints a background view as
 * the pages scroll. attach() reads the pager's adapter and registers a page-change callback that
 * moves the indicator, selects tabs, animates tab scale and blends the background color. It also
 * registers a tab listener that scrolls the pager, then builds one tab per adapter item through
 * the configuration strategy. With autoRefresh, an adapter observer rebuilds all tabs on any data
 * change. attach() needs an adapter already set and can't repeat without detach(), which
 * unregisters everything and clears the shared fields.
 */
package com.dratavia.module.home.lesson

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_DRAGGING
import androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_IDLE
import androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_SETTLING
import com.google.android.material.tabs.TabLayout
import com.dratavia.module.home.R
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * bacView is the view whose background is repainted from the color slots while paging; autoRefresh
 * decides whether adapter changes rebuild the tabs.
 */
class TabLayoutMediator(
        private val tabLayout: TabLayout,
        private val viewPager: ViewPager2,
        private val bacView: View,
        private val autoRefresh: Boolean,
        private val tabConfigurationStrategy: TabConfigurationStrategy
) {
    /**
     * Every kind of adapter change, whatever range it touches, leads to a full rebuild of the tabs
     * rather than an edit of single tabs; it is registered only when autoRefresh is true.
     */
    private var adapterObserver: RecyclerView.AdapterDataObserver? = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            populateTabs()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            populateTabs()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            populateTabs()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            populateTabs()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            populateTabs()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            populateTabs()
        }
    }
    private var pageChangeCallback: TabLayoutOnPageChangeCallback? = null
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Guards attach() against registering listeners twice; only detach() clears it.
     */
    private var attached: Boolean = false

    interface TabConfigurationStrategy {
        /**
         * 配置标签的[TabLayout.Tab]。此回调中执行的任何修改都将自动应用于[TabLayout]。
         */
        fun configureTab(tab: TabLayout.Tab, position: Int)
    }

    /**
     * Same as the main constructor with autoRefresh set to true.
     */
    constructor(tabLayout: TabLayout, viewPager: ViewPager2, bacView: View, tabConfigurationStrategy: TabConfigurationStrategy) :
            this(tabLayout, viewPager, bacView, true, tabConfigurationStrategy)

    fun attach(): TabLayoutMediator {
        if (attached) {
            throw IllegalStateException("TabLayoutMediator is already attached")
        }

        // The adapter is captured once here, so populateTabs and the observer keep using it even
        // if the pager's adapter is swapped later.
        adapter = viewPager.adapter
        if (adapter == null) {
            throw IllegalStateException("TabLayoutMediator attached before ViewPager2 has an adapter")
        }
        attached = true
        // 创建TabLayout和ViewPager2之间的双向绑定
        pageChangeCallback = TabLayoutOnPageChangeCallback(tabLayout, bacView)
        pageChangeCallback?.let { viewPager.registerOnPageChangeCallback(it) }
        tabSelectedListener = ViewPagerTabSelectedListener(viewPager)
        tabLayout.addOnTabSelectedListener(tabSelectedListener as TabLayout.OnTabSelectedListener)
        if (autoRefresh) {
            adapter!!.registerAdapterDataObserver(adapterObserver!!)
        }

        // Tabs must exist before the scroll position below can point at one.
        populateTabs()

        // 同步ViewPager的位置
        tabLayout.setScrollPosition(viewPager.currentItem, 0f, true)

        return this
    }

    fun detach() {
        // Unregisters only when autoRefresh is true, matching attach(), which registered the
        // observer only in that case.
        if (autoRefresh && adapter != null) {
            adapter!!.unregisterAdapterDataObserver(adapterObserver!!)
        }
        tabLayout.removeOnTabSelectedListener(tabSelectedListener)

        viewPager.unregisterOnPageChangeCallback(pageChangeCallback!!)
        tabSelectedListener = null
        pageChangeCallback = null
        adapter = null
        attached = false
    }

    /**
     * 根据来自`RecyclerView.Adapter`关联的[ViewPager2],
     * 从tabs的内容中删除所有的[TabLayout.Tab],
     * 然后添加它们回
     */
    fun populateTabs() {
        // Clearing first means each call rebuilds from scratch, so the strategy runs once for
        // every position on every data change.
        tabLayout.removeAllTabs()
        adapter?.let {
            val adapterCount = it.itemCount
            for (i in 0 until adapterCount) {
                val tab = tabLayout.newTab()
                tabConfigurationStrategy.configureTab(tab, i)
                // Added unselected so adding tabs does not select them one by one; the right tab
                // is selected below.
                tabLayout.addTab(tab, false)
            }

            // Make sure we reflect the currently set ViewPager item
            if (adapterCount > 0) {
                val lastItem = tabLayout.tabCount - 1
                // Clamps to the last tab: if the pager reports item 5 but only 3 tabs exist, tab 2
                // is selected.
                val currentItem = min(viewPager.currentItem, lastItem)
                if (currentItem != tabLayout.selectedTabPosition) {
                    tabLayout.selectTab(tabLayout.getTabAt(currentItem))
                }
            }
        }
    }

    /**
     * 设置颜色
     */
    fun setTabColor(color: Int, position: Int) {
        // Does nothing before attach() or after detach(), because the callback is null then.
        pageChangeCallback?.setColorAt(color, position)
    }

    class TabLayoutOnPageChangeCallback(tabLayout: TabLayout, view: View) : ViewPager2.OnPageChangeCallback() {
        private val tabLayoutRef: WeakReference<TabLayout> = WeakReference(tabLayout)
        private val viewRef: WeakReference<View> = WeakReference(view)

        /**
         * The last two scroll states; onPageScrolled and onPageSelected use the pair to tell a
         * user drag from a settle that began without one.
         */
        private var previousScrollState: Int = 0
        private var scrollState: Int = 0

        init {
            reset()
        }

        private var selectedPosition = 0
        private var previousPosition = 0
        /**
         * Color stops: while scrolling from page p toward p+1 the background blends from colors[p]
         * to colors[p+1], so it fades in from page 0 and out again toward page 3.
         */
        private val colors = arrayOf(Color.TRANSPARENT, Color.parseColor("#992DAFFF"), Color.parseColor("#2B48D0"),
                Color.TRANSPARENT)
        private var animateColors: Boolean = false

        override fun onPageScrollStateChanged(state: Int) {
            previousScrollState = scrollState
            scrollState = state
        }

        fun setColorAt(color: Int, position: Int) {
            // position must be 0 to 3, since the array has a fixed size of four.
            colors[position] = color
            // The view is repainted at once only for page 1's slot while page 1 is selected; other
            // slots show on the next scroll frame.
            if (selectedPosition == 1 && position == 1) {
                viewRef.get()?.setBackgroundColor(color)
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Tab text follows the scroll unless the pager is settling without a preceding drag,
            // such as after setCurrentItem.
            val updateText = scrollState != SCROLL_STATE_SETTLING || previousScrollState == SCROLL_STATE_DRAGGING
            // The indicator follows the scroll unless the settle began straight from idle; in that
            // jump case onPageSelected moves it instead.
            val updateIndicator = scrollState != SCROLL_STATE_SETTLING || previousScrollState != SCROLL_STATE_IDLE
            tabLayoutRef.get()?.setScrollPosition(position, positionOffset, updateText, updateIndicator)

            // Example: halfway from page 1 to page 2, position 1 and offset 0.5 give the color
            // midway between colors[1] and colors[2]; positions above 2 keep color at 0, which is
            // transparent.
            if (!animateColors) {
                val colorEvaluator = ArgbEvaluator()
                var color = 0
                when (position) {
                    0 -> {
                        color = colorEvaluator.evaluate(positionOffset, colors[0], colors[1]) as Int
                    }
                    1 -> {
                        color = colorEvaluator.evaluate(positionOffset, colors[1], colors[2]) as Int
                    }
                    2 -> {
                        color = colorEvaluator.evaluate(positionOffset, colors[2], colors[3]) as Int
                    }
                }
                viewRef.get()?.setBackgroundColor(color)
            } else {
                viewRef.get()?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        override fun onPageSelected(position: Int) {
            selectedPosition = position
            val tabLayout = tabLayoutRef.get()
            // Skips selection when the tab already matches or the page index has no tab.
            if (tabLayout != null && (tabLayout.selectedTabPosition != position && position < tabLayout.tabCount)) {
                // The indicator is moved here only when idle or settling straight from idle;
                // during a drag onPageScrolled already moves it.
                val updateIndicator = scrollState == SCROLL_STATE_IDLE ||
                        (scrollState == SCROLL_STATE_SETTLING && previousScrollState == SCROLL_STATE_IDLE)
                tabLayout.selectTab(tabLayout.getTabAt(position), updateIndicator)
            }

            // The old tab's custom view shrinks from 1.2 to 1 while the new one grows from 1 to
            // 1.2, both over 200 ms; a missing view makes its listener do nothing.
            val fromView = tabLayout?.getTabAt(previousPosition)?.customView

            val scaleValue = ValueAnimator.ofFloat(1.2f, 1f)
            scaleValue.duration = 200
            scaleValue.addUpdateListener(ScaleXYUpdateListener(fromView))
            val scaleUniformValue = ValueAnimator.ofFloat(1f, 1.2f)
            scaleUniformValue.duration = 200
            val target = tabLayout?.getTabAt(position)?.customView
            scaleUniformValue.addUpdateListener(ScaleUniformUpdateListener(target))
            scaleValue.start()
            scaleUniformValue.start()

            // Stored after the lookup above, so the next selection shrinks this tab.
            previousPosition = position
            updateTabStyles(position)
        }

        //选中的
        private fun updateTabStyles(selectedIndex: Int) {
            // Only tabs whose custom view is a TextView are restyled: the selected one gets bold,
            // larger text and side padding, the rest go back to normal, unpadded text.
            val tabLayout = tabLayoutRef.get()
            if (tabLayout != null) {
                val padding = tabLayout.context.resources.getDimension(R.dimen.pt_5).toInt()
                for (i in 0 until tabLayout.tabCount) {
                    val tab = tabLayout.getTabAt(i)
                    (tab?.customView as? TextView)?.let { textView ->
                        textView.let {
                            if (i == selectedIndex) {
                                it.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.context.resources.getDimension(R.dimen.pt_18))
                                it.setPadding(padding, 0, padding, 0)
                            } else {
                                it.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.context.resources.getDimension(R.dimen.pt_16))
                                it.setPadding(0, 0, 0, 0)
                            }
                            it.setTextColor(it.resources.getColorStateList(R.color.home_lesson_tab_white))
                        }
                    }
                }
                // Runs after the text changes so the widths measured in updateIndicator reflect
                // the new sizes; the dimension resource id is passed, not pixels.
                tabLayout.updateIndicator(R.dimen.pt_10)
            }
        }

        fun reset() {
            // Both states start idle, so the first settle counts as coming from idle.
            scrollState = SCROLL_STATE_IDLE
            previousScrollState = scrollState
        }

        /**
         * Writes the animated value to both axes; a null view is simply skipped.
         */
        private class ScaleXYUpdateListener(private val view: View?) : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Float
                view?.scaleX = value
                view?.scaleY = value
            }
        }

        private class ScaleUniformUpdateListener(private val view: View?) : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Float
                view?.scaleX = value
                view?.scaleY = value
            }
        }
    }

    /**
     * Tab selection, by a tap or by populateTabs, moves the pager with a smooth scroll.
     */
    class ViewPagerTabSelectedListener(private val viewPager: ViewPager2) : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            viewPager.setCurrentItem(tab.position, true)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            // No-op
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
            // No-op
        }
    }
}
