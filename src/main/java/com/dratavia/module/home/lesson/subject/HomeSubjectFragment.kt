/*
 * Shows the home theme-course list in a RecyclerView and opens a tapped card as a web page through
 * the parent activity. The view model's subjectCards feed the adapter, loadingState ends
 * pull-to-refresh, and a login-token change clears and reloads the list. On a pad the list is a
 * two-row horizontal grid split by tab into "buy" and "noBuy" cards, and two background views
 * scroll with it at different speeds. Also on a pad, applyLevel picks background and tab images
 * from the user's course level and the shared major resources.
 */
package com.dratavia.module.home.lesson.subject

import android.graphics.Bitmap
import com.dratavia.module.basic.BasicMarker
import android.graphics.Rect
import android.os.Process
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.home.R
import kotlinx.android.synthetic.main.home_fragment_subject.*

/**
 * 首页-主题Fragment
 * 已购,未购
 */
@BindPath(name = "main/theme")
class HomeSubjectFragment : BaseFragment<BasicActionCallback, BaseViewModel>(), TabLayout.OnTabSelectedListener {

    // Each tapped card becomes a WEB click action built from its pageUrl and landscape flag.
    private val adapter = HomeSubjectAdapter {
        parentActivity?.handleClickAction(
            ClickAction(
                it.pageUrl,
                ActionType.WEB,
                it.landscape,
                ""
            )
        )
    }

    // -1 means no level's images have been applied yet; applyLevel then only reloads when the
    // level changes.
    private var currentLevel = -1

    override fun createViewModel(): BaseViewModel {
        return obtainViewModel()
    }

    override fun getLayoutId(): Int {
        return R.layout.home_fragment_subject
    }

    override fun initView() {
        if(AppSession.isPad()) {
            homeLessonSubjectRV.layoutManager = GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false)
            homeLessonSubjectTL?.addOnTabSelectedListener(this)
            homeLessonSubjectRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    homeLessonBac2?.scrollBy(dx,0)
                    // Parallax: the near layer moves by the full dx and the far layer by dx / 1.5,
                    // truncated, so dx = 30 moves them 30 and 20.
                    homeLessonBac1?.scrollBy((dx / 1.5f).toInt(), 0)
                }
            })
        }
        homeLessonSubjectNobuyTV?.setOnClickListener{
            // Tab 1 is the tab the observer filters to "noBuy" cards; selecting it fires
            // onTabSelected, which reloads and refilters.
            homeLessonSubjectTL?.selectTab(homeLessonSubjectTL?.getTabAt(1))
        }
        homeLessonSubjectRV.adapter = adapter
        homeLessonSubjectRV.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val firstTop = context?.dimenInt(R.dimen.pt_12) ?: 0
            private val spacing = context?.dimenInt(R.dimen.pt_20) ?: 0

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val itemPosition = parent.getChildAdapterPosition(view)
                val isLast = parent.adapter?.let { itemPosition + 1 == it.itemCount } ?: false
                val isFirst = itemPosition == 0
                if (AppSession.isPad()) {
                    // In the two-row horizontal grid, positions 0 and 1 form the first column, so
                    // only that column gets the wide left inset of 9 × spacing.
                    if (itemPosition == 0 || itemPosition == 1) {
                        outRect.left = spacing * 9
                    }
                    outRect.right = spacing * 2
                } else {
                    outRect.top = if (isFirst) firstTop else spacing
                    // The last phone item gets a bottom gap three times its own top, e.g. a single
                    // item gets 3 × firstTop.
                    outRect.bottom = if (isLast) outRect.top * 3 else 0
                }
            }
        })
        homeLessonSubjectSR?.setOnRefreshListener(object : com.scwang.smart.refresh.layout.listener.OnRefreshListener {
            override fun onRefresh(it: com.scwang.smart.refresh.layout.api.RefreshLayout) {
                (viewModel as HomeSubjectViewModel).loadSubjects()
            }
        })
        (viewModel as HomeSubjectViewModel).subjectCards.observe(viewLifecycleOwner, Observer {
            if (AppSession.isPad()) {
                homeLessonSubjectTL?.VISIBLE()
                // The elvis binds tighter than ==, so a missing tab layout counts as tab 0, the
                // bought tab.
                if (homeLessonSubjectTL?.selectedTabPosition ?: 0 == 0) {
                    val buyList = it.filter { it.buySituation == "buy" }
                    // The empty-state view shows only when the bought tab has no cards.
                    homeLessonSubjectNobuy?.VISIBLE_OR_GONE(buyList.isEmpty())
                    adapter.setItems(buyList)
                } else {
                    homeLessonSubjectNobuy?.GONE()
                    adapter.setItems(it.filter { it.buySituation == "noBuy" })
                }
            } else {
                adapter.setItems(it)
            }
        })
        (viewModel as HomeSubjectViewModel).loadingState.observe(viewLifecycleOwner, Observer {
            homeLessonSubjectSR?.finishRefresh()
        })
        AppSession.getTokenLiveData().observe(viewLifecycleOwner, Observer {
            if (AppSession.isLogin()) {
                // Old cards are cleared first so the previous account's list is not shown while
                // the reload runs.
                adapter.clearItems()
                (viewModel as HomeSubjectViewModel).reload(view)
            }
        })
        if(AppSession.isPad()) {
            AppSession.getUserLiveData().observe(viewLifecycleOwner, Observer {
                // Both the user and the resource observers call applyLevel; its currentLevel check
                // keeps repeat calls from reloading the same images.
                applyLevel(it?.course_position?.level ?: 0)
            })
            BasicState.majorResources.observe(viewLifecycleOwner, Observer {
                applyLevel(AppSession.getUser()?.course_position?.level ?: 0)
            })
        }
    }

    private fun applyLevel(levelIn: Int) {
        val maxLevelSize = BasicState.majorResources.value?.themeCoursePage?.levelConfigs?.size ?: 0
        // A level outside the configured range falls back to 0: with 3 level configs, level 5
        // becomes 0. With no resources the size is 0, but the null check below then skips all
        // work.
        val level = if (levelIn >= maxLevelSize) 0 else levelIn
        if (currentLevel != level && BasicState.majorResources.value != null) {
            val levelRes = BasicState.majorResources.value?.themeCoursePage?.levelConfigs?.firstOrNull { it.level == level }
            levelRes?.let {
                try {
                    homeLessonBac1?.loadImage(
                        it.backgroundImage1,
                        Bitmap.Config.RGB_565,
                        level,
                        context?.dimenInt(R.dimen.pt_340) ?: 0,
                        homeLessonBac,
                        BasicState.majorResources.value?.homePage?.levelConfigs?.firstOrNull { it.level == level }?.backgroundImage2
                    )
                    homeLessonBac2?.loadImage(it.backgroundImage2, Bitmap.Config.ARGB_8888,level, context?.dimenInt(R.dimen.pt_92) ?: 0)
                    parentActivity?.onCurrentUrl(it.tabImage)
                } catch (t: Throwable) {
                    Process.killProcess(Process.myPid())
                }
            }
            // currentLevel is set even when no config matches, so that level is not retried until
            // the level changes.
            currentLevel = level
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment registered itself as the tab listener, so it is removed here along with the
        // scroll listener, and both background decoders are recycled.
        homeLessonSubjectRV.clearOnScrollListeners()
        homeLessonSubjectTL?.removeOnTabSelectedListener(this)
        homeLessonBac1?.recycleDecoder()
        homeLessonBac2?.recycleDecoder()
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        (viewModel as HomeSubjectViewModel).loadSubjects()
    }

    override fun onResume() {
        super.onResume()
        // Reloads when no list has been delivered yet or when the last list was non-empty.
        if((viewModel as HomeSubjectViewModel).subjectCards.value == null || (viewModel as HomeSubjectViewModel).subjectCards.value?.isNotEmpty() == true) {
            (viewModel as HomeSubjectViewModel).loadSubjects()
        }
        if (currentLevel != -1) {
            // Reports the tab image of the level already shown, since applyLevel will not report
            // it again while the level is unchanged.
            val levelRes = BasicState.majorResources.value?.themeCoursePage?.levelConfigs?.firstOrNull { it.level == currentLevel }?.tabImage
            levelRes?.let { parentActivity?.onCurrentUrl(it) }
        }
    }

    // createViewModel returns this instance, which is why the fragment can cast viewModel to
    // HomeSubjectViewModel everywhere.
    fun obtainViewModel(): HomeSubjectViewModel = ViewModelProvider(this).get(HomeSubjectViewModel::class.java)
}
