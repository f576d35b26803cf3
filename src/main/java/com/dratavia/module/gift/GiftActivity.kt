/*
 * Shows gift units as swipeable pages, with a list of the current unit's lessons below; dragging a
 * lesson's gift onto its target on the page finishes the lesson. viewModel.loadGifts fills
 * giftData. The observer then attaches pagerAdapter and picks the first page. Whenever paging
 * settles, pageChanged updates the title and the level/unit fields and builds a fresh GiftAdapter
 * for that unit. Drops from giftRoot are handed to the visible GiftFragment, which reports whether
 * the gift hit its target. A delayed coroutine in job plays a demo drag, and any touch on giftRoot
 * cancels it.
 */
package com.dratavia.module.gift

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.ViewPager2
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.touchWide
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import com.dratavia.module.basic.extension.dpToPx
import com.dratavia.module.basic.extension.itemDecoration
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.VISIBLE_OR_NOT
import com.dratavia.module.basic.view.BasicRoundView
import com.dratavia.module.gift.bean.GiftLesson
import kotlinx.android.synthetic.main.gift_activity_gift.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

@BindPath(name = "gift/gift")
class GiftActivity : BaseActivity<GiftViewModel>(), BasicMarker {
    /**
     * Level and unit of the page last settled on, written by pageChanged on idle and passed to
     * GiftLevelDialog as its preselection.
     */
    private var level: Int = 0
    private var unit: Int = 0

    override fun createViewModel(): GiftViewModel = obtainViewModel()

    fun obtainViewModel(): GiftViewModel = ViewModelProvider(this).get(GiftViewModel::class.java)

    override fun getLayoutId() = R.layout.gift_activity_gift

    override fun isPortrait(): Boolean? = null

    override fun isLightStatusBar(): Boolean = true

    /**
     * The pending 5-second demo coroutine; cancelled on any touch-down in giftRoot.
     */
    private var job: Job? = null

    override fun initView() {
        giftViewPag.setPageTransformer(CompositePageTransformer().apply {
            addTransformer(PageScaleTransformer)
        })
        // Keeps neighbouring pages created, so they are laid out and can show the
        // PageScaleTransformer shrink beside the current page.
        giftViewPag.offscreenPageLimit = 1
        giftViewPag.registerOnPageChangeCallback(pageChanged)

        giftRoot.touchDownListener = {
            job?.cancel()
        }

        // The adapter is attached only for a non-empty list, because pagerAdapter.getItemCount
        // reads giftData. The start page is the unit matching the intent's level/unit extras, and
        // otherwise the last unit.
        viewModel.giftData.observe(this, Observer {
            if (it.isNotEmpty()) {
                giftItemBac.VISIBLE()
                giftViewPag.adapter = pagerAdapter
                val level = intent.getIntExtra("level", -1)
                val unit = intent.getIntExtra("unit", -1)
                if (level != -1 && unit != -1) {
                    val index = it.indexOfFirst { it.level == level && it.unit == unit }
                    giftViewPag.setCurrentItem(if (index == -1) it.size - 1 else index, true)
                    // When the target is page 0, the pager is already there and may report no
                    // scroll and no idle state, so the idle handling is called directly to fill
                    // the title and lesson list; the same call is made when no unit matched.
                    if (index == 0 || index == -1) pageChanged.onPageScrollStateChanged(
                        ViewPager2.SCROLL_STATE_IDLE
                    )
                } else {
                    giftViewPag.setCurrentItem(it.size - 1, true)
                    // Without extras, a one-unit list targets page 0 as well, so the idle handling
                    // is again called by hand.
                    if (it.size == 1)
                        pageChanged.onPageScrollStateChanged(ViewPager2.SCROLL_STATE_IDLE)
                }

                // 5 秒无操作后，若全部未完成，演示把第一个礼物拖到目标位置
                job = MainScope().launch {
                    try {
                        delay(5000)
                        val adapter = (giftRecyclerView.adapter as? GiftAdapter)
                        val lessons = adapter?.lessons
                        // The demo runs only if every unit and every listed lesson is unfinished.
                        // Locked lessons sort after open ones, so an unlocked last lesson means
                        // none is locked.
                        if ( it.all { !it.finish } && lessons != null) {
                            if ( lessons.all { !it.finish } && !lessons.last().locked) {
                                val itemRect = Rect()
                                // The first child is the first lesson in sorted order, which is
                                // the gift the demo animates.
                                val view = giftRecyclerView.getChildAt(0)
                                view.getGlobalVisibleRect(itemRect)
                                val holder = giftRecyclerView.getChildViewHolder(view) as GiftViewHolder
                                val imageId = holder.lesson?.imageId
                                // FragmentStateAdapter tags its fragments "f" plus the item id,
                                // which by default is the position; imageRect is null if the
                                // fragment is not found.
                                val imageRect =
                                    (supportFragmentManager.findFragmentByTag("f${giftViewPag.currentItem}") as? GiftFragment)?.getLessonRect(
                                        imageId
                                    )
                                giftRoot.animateMovingImage(itemRect, imageRect)
                            }
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }

            } else {
                giftEmptyGroup.VISIBLE()
                giftEmptyToStudy.onClick {
                    startRouteActivity("app/main", *arrayOf("where" to "to_course"))
                    finish()
                }
            }
        })

        giftUnitLeft.touchWide(dimenInt(R.dimen.pt_5))
        giftUnitRight.touchWide(dimenInt(R.dimen.pt_5))

        giftUnitLeft.onClick {
            // Arrows step from pageChanged.currentPosition; onPageSelected hides them at the ends,
            // so the step stays within range.
            if (viewModel.giftData.value != null) {
                giftViewPag.setCurrentItem(pageChanged.currentPosition - 1, true)
            }
        }
        giftUnitRight.onClick {
            if (viewModel.giftData.value != null) {
                giftViewPag.setCurrentItem(pageChanged.currentPosition + 1, true)
            }
        }

        val gMargin = dimenInt(R.dimen.pt_10)
        // On a pad the list runs horizontally. For example, with gMargin 20, the first item gets
        // 60 left, the last 60 right, and the others 20 right in the six layout or 30 in the four
        // layout. On a phone it runs vertically: the ends get 10 and each gap is 20.
        giftRecyclerView.itemDecoration { outRect, isFirst, isLast ->
            if (AppSession.isPad()) {
                if (isFirst) outRect.left = gMargin * 3
                if (isLast) {
                    outRect.right = gMargin * 3
                } else {
                    val giftAdapter = (giftRecyclerView.adapter as GiftAdapter)
                    outRect.right = if (giftAdapter.isSixLayout) gMargin else gMargin * 3 / 2
                }


            } else {
                outRect.top = if (isFirst) gMargin / 2 else gMargin


                if (isLast) {
                    outRect.bottom = gMargin / 2
                }
            }
        }

        // The fragment decides whether the drop landed on the lesson's target. On a hit, sound
        // type 1 is broadcast, the lesson is finished for the current page with animationEndAction
        // run in finishLesson's callback, and the list re-sorts at once; a miss plays sound type
        // 0.
        giftRoot.touchMoveItemEnd = { drawable, holder, centerMoveX, centerMoveY ->
            (supportFragmentManager.findFragmentByTag("f${giftViewPag.currentItem}") as? GiftFragment)?.setLessonDrawable(drawable,
                centerMoveX,
                centerMoveY,
                holder,
                block@{ isInTarget, animationEndAction ->
                    if (isInTarget) {
                        sendLocalBroadcast("com.dratavia.module.basic.sound", "type" to 1)
                        viewModel.finishLesson(holder?.lesson?.imageId, giftViewPag.currentItem) {
                            animationEndAction.invoke()
                        }
                        (giftRecyclerView.adapter as? GiftAdapter)?.markLessonFinished(holder)
                    } else {
                        sendLocalBroadcast("com.dratavia.module.basic.sound", "type" to 0)
                    }
                })
        }

        giftBack.setOnClickListener { finish() }
        giftUnitTitle.onClick {
            if (viewModel.giftData.value != null) {
                // The chosen level/unit is mapped back to its page index in giftData; the dialog
                // also receives imageView12's bottom minus 5 dp as "top".
                GiftLevelDialog().setOnSelectListener { level, unit ->
                    viewModel.giftData.value?.indexOfFirst { it.level == level && it.unit == unit }
                        ?.let {
                            giftViewPag.setCurrentItem(it, true)
                        }
                }.withArguments(
                    "level" to this.level,
                    "unit" to this.unit,
                    "top" to (imageView12.bottom - 5.dpToPx)
                ).withData(viewModel.giftData.value!!)
                    .showSafely(supportFragmentManager)
            }
        }
        viewModel.loadGifts(window.decorView.rootView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the callback, which holds references to this activity's views.
        giftViewPag.unregisterOnPageChangeCallback(pageChanged)
    }

    private val pageChanged = object : ViewPager2.OnPageChangeCallback() {
        var currentPosition = 0
            private set

        // Hides the left arrow on page 0 and the right arrow on the last page.
        override fun onPageSelected(position: Int) {
            currentPosition = position
            giftUnitLeft.VISIBLE_OR_GONE(position != 0)
            giftUnitRight.VISIBLE_OR_GONE(position != pagerAdapter.itemCount - 1)
        }

        // Work is done only once scrolling settles, so a page swiped past quickly does not rebuild
        // the lesson list.
        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                if (viewModel.giftData.value != null && viewModel.giftData.value!!.isNotEmpty()) {
                    viewModel.giftData.value?.get(currentPosition)?.let { unit ->
                        this@GiftActivity.level = unit.level
                        this@GiftActivity.unit = unit.unit
                        giftUnitTitle.text =
                            "Level ${if (unit.level == 0) "K" else unit.level} Unit ${unit.unit}"
                        // For page 0, syncUnitFinish runs first and the list is built in its
                        // callback; other pages build it straight from the unit's lessons.
                        if (currentPosition == 0) {
                            viewModel.syncUnitFinish(unit) {
                                giftRecyclerView.adapter = GiftAdapter(unit.lessons)
                            }
                        } else {
                            giftRecyclerView.adapter = GiftAdapter(unit.lessons)
                        }
                    }
                }
            }
        }
    }

    val pagerAdapter = object : FragmentStateAdapter(this) {
        override fun getItemCount(): Int = viewModel.giftData.value?.size ?: 0

        override fun createFragment(position: Int): Fragment {
            // A unit with exactly six lessons makes its fragment use the six-gift layout.
            val isSix = viewModel.giftData.value?.get(position)?.lessons?.size == 6
            return GiftFragment().withArgs(
                "index" to position,
                "isSix" to isSix
            )
        }
    }

    /**
     * Holds the original list; the display order lives in lessons and is rebuilt after each
     * finish.
     */
    class GiftAdapter(private val list: List<GiftLesson>) :
        RecyclerView.Adapter<GiftViewHolder>() {

        /**
         * Starting order by LessonStateComparator: open lessons first, then locked, then finished.
         * For example, [finished A, locked B, open C] becomes [C, B, A]. sortedWith is stable, so
         * ties keep list order.
         */
        var lessons: List<GiftLesson> = list.sortedWith(LessonStateComparator())
            private set

        /**
         * Zero saturation turns finished gifts grey.
         */
        private val grayFilter = ColorMatrix().apply {
            setSaturation(0f)
        }.let { ColorMatrixColorFilter(it) }

        /**
         * Six items pick the six-gift item layout and the narrower pad spacing.
         */
        val isSixLayout: Boolean
            get() = itemCount == 6

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
            val view =
                parent.inflateView(if (isSixLayout) R.layout.gift_item_six else R.layout.gift_item_four)
            return GiftViewHolder(view)
        }

        override fun getItemCount(): Int {
            return lessons.size
        }

        override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {

            val item = lessons[position]
            holder.sixLayout = isSixLayout
            holder.lesson = item
            // Disabling finished items keeps them from being dragged again.
            holder.itemView.isEnabled = !item.finish
            holder.lock.VISIBLE_OR_NOT(item.locked)
            holder.lockBg.VISIBLE_OR_NOT(item.locked)
            holder.image.apply {
                // Locked lessons show the placeholder, and no image is loaded for them.
                if (!item.locked) loadNormal(
                    item.imageUrl,
                    R.drawable.gift_item_gift
                ) else setImageResource(R.drawable.gift_item_gift)
                colorFilter = if (item.finish) grayFilter else null
            }
        }

        fun markLessonFinished(holder: GiftViewHolder?) {
            if (holder == null) return
            // 找到列表中对应的 lesson 并更新其状态
            val lesson = lessons.firstOrNull { holder.lesson?.imageId == it.imageId }
            // Sets the flag on the shared GiftLesson object, so the element in list changes too
            // and the re-sort below sees it.
            lesson?.finish = true
            // 按锁定、完成状态重新排序
            lessons = list
                .sortedWith(LockedComparator())
                .sortedWith(FinishedComparator())
            notifyDataSetChanged()
        }

        class LockedComparator : Comparator<GiftLesson> {
            override fun compare(o1: GiftLesson, o2: GiftLesson): Int {
                return o1.locked.compareTo(o2.locked)
            }
        }

        /**
         * Ranks open 0, locked 1, finished 2; a locked lesson ranks 1 even when finished.
         */
        class LessonStateComparator : Comparator<GiftLesson> {
            override fun compare(o1: GiftLesson, o2: GiftLesson): Int {
                return (if (o1.locked) 1 else if (o1.finish) 2 else 0).compareTo(if (o2.locked) 1 else if (o2.finish) 2 else 0)
            }
        }

        /**
         * false sorts before true, so unfinished lessons come first.
         */
        class FinishedComparator : Comparator<GiftLesson> {
            override fun compare(o1: GiftLesson, o2: GiftLesson): Int {
                return o1.finish.compareTo(o2.finish)
            }
        }
    }

    class GiftViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set on each bind; read by the drop handler, markLessonFinished and the demo to find the
         * lesson's imageId.
         */
        var lesson: GiftLesson? = null
        var sixLayout: Boolean = true
        val image: ImageView = view.findViewById(R.id.giftItemImage)
        val lock: ImageView = view.findViewById(R.id.giftItemLock)
        val lockBg: BasicRoundView = view.findViewById(R.id.giftItemBlack)
    }

    private object PageScaleTransformer : ViewPager2.PageTransformer {
        override fun transformPage(view: View, position: Float) {
            val absPos = abs(position)
            // The page in view is shown at full size and shrinks as it moves off, down to 92% at
            // most: position 0.05 gives 0.95 and position 0.5 gives 0.92.
            val scale = max(0.92f, 1 - absPos)
            // Pages further left than -1 keep whatever scale they last had.
            if (position >= -1) {
                view.scaleX = scale
                view.scaleY = scale
            }
        }
    }
}
