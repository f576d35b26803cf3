/*
 * Shows the lesson course cards in a list with sticky headers and a notice banner, and turns taps,
 * pull-to-refresh and load-more into view model calls. The view model's LiveData flows back in
 * three ways: card lists go into the adapter, the notice fills or hides the banner, and
 * refreshFlag ends the refresh or load-more spinner. onResume chooses between fetching the notice
 * and fetching cards by how long ago cards last arrived. Once per fragment, it also offers level
 * selection when the user has residue courses. The adapter outlives each view, so its timers are
 * stopped in onDestroyView.
 */
package com.dratavia.module.home.lesson.course

import android.content.Intent
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import android.graphics.Rect
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.bean.ClickTopage
import com.dratavia.module.basic.extension.parseColorFromIos
import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.showNormalDialog
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonNotice
import com.dratavia.module.home.bean.pbTrace
import com.dratavia.module.home.lesson.LessonFragment
import com.dratavia.module.home.lesson.view.StickyRecyclerHeadersDecoration
import kotlinx.android.synthetic.main.home_fragment_lesson_course.*
import kotlinx.coroutines.cancelChildren

class LessonCourseFragment : BaseFragment<BasicActionCallback, LessonCourseViewModel>() {
    /**
     * Card tap handler. A card with a popUp shows a confirm dialog, tracing card_show and then
     * card_cancel or card_click, and confirming opens the popUp url. Without a popUp, it navigates
     * only when type is not "show" and cardLock is not 1; otherwise it toasts lockMsg if one is
     * set.
     */
    private val adapter = LessonCourseAdapter({
        it.popUp?.let { popUp ->
            popUp.pbTrace(this, "card_show")
            activity?.showNormalDialog(popUp.content, popUp.buttonText, popUp.title, "取消", cancelCallback = {
                popUp.pbTrace(this, "card_cancel")
            }, confirmCallback = {
                popUp.pbTrace(this, "card_click")
                activity?.openWebActivity(popUp.url, isLandscape = popUp.landscape)
            })
        } ?: run {
            if (it.type != "show" && it.cardLock != 1) {
                parentActivity?.handleClickToPage(ClickTopage(it.toPage, it.pageUrl, it.landscape, it.cid ?: "", it.level))
            } else {
                it.lockMsg?.let { message ->
                    message.toast()
                }
            }
        }
    }, {
        // The adapter's second callback asks the view model to fetch the notice.
        viewModel.fetchNotice()
    })
    /**
     * Set when the fragment is constructed and reset on each courseCards delivery; onResume
     * measures elapsed time against it.
     */
    private var lastLoadTime = System.currentTimeMillis()
    /**
     * Lives on the fragment, not the view, so the level prompt appears at most once per fragment
     * instance.
     */
    private var residueCourseShown = false

    override fun createViewModel(): LessonCourseViewModel = ViewModelProvider(this).get(LessonCourseViewModel::class.java)

    override fun getLayoutId() = R.layout.home_fragment_lesson_course

    override fun initView() {
        homeLessonCourseRV.adapter = adapter
        homeLessonCourseRV.addItemDecoration(StickyRecyclerHeadersDecoration(adapter))
        homeLessonCourseRV.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val largeSpace: Int = context?.dimenInt(R.dimen.pt_35) ?: 0
            private val smallSpace: Int = context?.dimenInt(R.dimen.pt_18) ?: 0
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                // For example, with 10 items, position 9 is the last.
                val lastItem = position + 1 == parent.adapter?.itemCount
                outRect.top = if (position == 0) largeSpace else smallSpace
                outRect.bottom = when {
                    lastItem -> largeSpace * 2
                    // A group's last card gets one and a half small gaps, e.g. 27 px if smallSpace
                    // were 18 px; the list's last item gets double the large gap instead.
                    adapter.isLastInGroup(position) -> smallSpace + smallSpace / 2
                    else -> smallSpace
                }
            }
        })
        homeLessonCourseView.roundBac("#ffffff")

        viewModel.courseCards.observe(viewLifecycleOwner, Observer {
            lastLoadTime = System.currentTimeMillis()
            // This delivery also fetches the notice after the adapter takes the cards, unlike the
            // cardList delivery below.
            adapter.replaceCards(it) {
                viewModel.fetchNotice()
            }
        })

        viewModel.notice.observe(viewLifecycleOwner, NoticeObserver())

        // Width -1 (match parent) and height 1 make the footer a full-width strip one pixel tall.
        homeLessonCourseSR.setRefreshFooter(LoadMoreFoot(context), -1, 1)
        homeLessonCourseSR.setOnRefreshListener {
            viewModel.reload(-1)
        }
        homeLessonCourseSR.setOnLoadMoreListener {
            // Load-more passes 0 when the list is empty and 1 otherwise; pull-to-refresh passes
            // -1.
            viewModel.reload(if (adapter.itemCount == 0) 0 else 1)
        }
        viewModel.refreshFlag.observe(viewLifecycleOwner, Observer<Int?> {
            homeLessonCourseSR.run {
                // Any other value, including null, leaves the spinner as it is.
                when (it) {
                    0 -> finishRefresh()
                    1 -> finishLoadMore()
                    2 -> finishLoadMoreWithNoMoreData()
                }
            }
        })
        viewModel.cardList.observe(viewLifecycleOwner, Observer {
            adapter.replaceCards(it)
        })
        AppSession.getTokenLiveData().observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty()) {
                // Runs each time the session token becomes non-empty.
                viewModel.refreshNotice(view)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reload when the last load is more than five minutes old
        if (System.currentTimeMillis() - lastLoadTime > 1000 * 60 * 5) {
            viewModel.fetchNotice()
        } else {
            // A load newer than five minutes only re-fetches the cards.
            viewModel.fetchCards()
        }
        // A null user counts as zero residue courses. The flag is set before selectLevel, so a
        // quick second resume cannot prompt twice.
        if (!residueCourseShown && (AppSession.getUser()?.residueCourseNum ?: 0) > 0) {
            residueCourseShown = true
            // After a level is chosen, the notice is fetched again, and the parent, if it is a
            // LessonFragment, redraws the course path for that level.
            parentActivity?.selectLevel {
                viewModel.fetchNotice()
                (parentFragment as? LessonFragment)?.refreshCoursePath(it)
            }
        }
    }

    override fun onReceiveIntent(intent: Intent?) {
        val action = intent?.action
        // Only the lesson-card action that carries a cid extra reaches the view model's shared
        // cache.
        if ("com.dratavia.abc.huawei.lesson.card" == action) {
            val cid: String? = intent?.getStringExtra("cid")
            if (cid != null) {
                LessonCourseViewModel.cacheNeighbors(cid)
            }
        }
    }

    fun updateDateBackground(level: Int) {
        // Looks up the level's dateBackgroundColor; missing resources, no matching level or no
        // color all yield 0.
        adapter.setStickyColor(BasicState.majorResources.value?.courseMinePage?.levelConfigs?.find { it.level == level }?.dateBackgroundColor?.let { it.parseColorFromIos() }
                ?: 0)
        // Makes the decorations, sticky headers included, redraw with the new color; the safe call
        // skips this when there is no view.
        homeLessonCourseRV?.invalidateItemDecorations()
    }

    inner class NoticeObserver : Observer<LessonNotice?> {
        override fun onChanged(t: LessonNotice?) {
            bindNotice(t)
        }

        private fun bindNotice(notice: LessonNotice?) {
            // A notice without a title hides the banner, but its image, title and click are still
            // bound.
            homeLessonCourseView.VISIBLE_OR_GONE(notice != null && notice.title != null)
            if (notice != null) {
                homeLessonNoticeIv.loadCircle(notice.imageUrl)
                homeLessonNoticeTitle.text = notice.title
                homeLessonCourseView.setOnClickListener {
                    // Opens the notice's pageUrl as a web action, keeping its landscape flag.
                    parentActivity?.handleClickAction(ClickAction(notice.pageUrl, ActionType.WEB, notice.landscape, ""))
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view's card observer starts the ticking again, and its cards their countdowns.
        adapter.refreshJob?.cancel()
        adapter.countdownScope.coroutineContext.cancelChildren()
    }
}
