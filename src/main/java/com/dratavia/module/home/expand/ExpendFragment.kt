/*
 * Shows an expand page: a tab strip and pager built once from the filter items in the view model's
 * expend data, plus card images that open music, a book page or word-learning pages. Each pager
 * page is an ExpendListFragment that gets its tab label as the "type" argument. Later expend
 * emissions keep the tabs and only refilter the existing pages. On pads, a background image
 * follows the user's course level; it is driven by both user data and majorResources, and
 * currentLevel keeps the image from loading twice. onResume clears the loaded data and requests it
 * again, and the view model is shared through the activity.
 */
package com.dratavia.module.home.expand

import android.content.Intent
import com.dratavia.module.basic.BasicMarker
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.statusView
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.activity.ShellActivity
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.home.R
import com.dratavia.module.home.book.activity.HomeBookActivity
import kotlinx.android.synthetic.main.home_fragment_expend.*

@BindPath(name = "main/expend")
class ExpendFragment : BaseFragment<BasicActionCallback, ExpendViewModel>() {
    init {
        // onResume passes this tag to requestPagePopUps.
        pageTag = "expandPage"
    }

    override fun getLayoutId(): Int {
        return R.layout.home_fragment_expend
    }

    override fun initView() {
        context?.statusView(homeExpendStatusView)
        // Falls back to 0 when the fragment has no context, so the tabs then get no margins.
        val margin = context?.dimenInt(R.dimen.pt_8) ?: 0
        viewModel.expendLiveData.observe(viewLifecycleOwner, Observer { expend ->
            // the content stays invisible until the tabs are set up for the first time
            if (homeExpendContent?.visibility == View.INVISIBLE) {
                homeExpendContent.VISIBLE()
                // A fixed first tab comes before the filter items, so pager position i matches
                // tabList[i] both for the page's "type" argument and for its tab label.
                val tabList = arrayListOf<String>()
                tabList.add("全部")
                tabList.addAll(expend.filterItems)
                // The adapter is owned by this fragment, so its pages are children of
                // childFragmentManager, which is where the else branch finds them.
                homeExpendViewpager.adapter = object : FragmentStateAdapter(this@ExpendFragment) {
                    override fun getItemCount() = tabList.size

                    override fun createFragment(position: Int): Fragment = ExpendListFragment().apply { withArgs("type" to tabList[position]) }
                }
                homeExpendTab.addOnTabSelectedListener(object :TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }

                    // TabView keeps its text view private, so it is reached by reflection
                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        tab?.view?.let {
                            // getDeclaredField throws NoSuchFieldException if TabView has no such
                            // field, and nothing here catches it.
                            val textViewField = TabLayout.TabView::class.java.getDeclaredField("textView")
                            textViewField.isAccessible = true
                            val textView = textViewField[it] as TextView
                            textView.setTextAppearance(context, R.style.HomeExpendTabNormal)
                        }
                    }

                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        tab?.view?.let {
                            val textViewField = TabLayout.TabView::class.java.getDeclaredField("textView")
                            textViewField.isAccessible = true
                            val textView = textViewField[it] as TextView
                            textView.setTextAppearance(context, R.style.HomeExpendTabSelected)
                        }
                    }
                })
                // Tabs only exist after attach, so the margin loop below must run after this call.
                TabLayoutMediator(homeExpendTab, homeExpendViewpager) { tab, position ->
                    tab.text = tabList[position]
                }.attach()
                // Example with margin 8 and three tabs: tab 0 gets left 16 and right 0, tab 1 gets
                // left 8 and right 0, and tab 2 gets left 8 and right 16. A single tab gets 16 on
                // both sides.
                for (i in 0 until homeExpendTab.tabCount) {
                    homeExpendTab.getTabAt(i)?.let { tab ->
                        val tabLayoutParams = tab.view.layoutParams as LinearLayout.LayoutParams
                        val left = if (i == 0) {
                            margin * 2
                        } else {
                            margin
                        }
                        val right = if (i == homeExpendTab.tabCount - 1) {
                            margin * 2
                        } else {
                            0
                        }
                        tabLayoutParams.setMargins(left,0, right, 0)
                    }
                }
            } else {
                // Later emissions keep the existing tabs and only refilter the pages; other
                // children (the page's pop-ups) are left alone.
                childFragmentManager.fragments.filterIsInstance<ExpendListFragment>().forEach {
                    it.filterThemes()
                }
            }
        })
        homeExpendFm.onClick {
            context?.startRouteActivity("music/music")
        }
        homeExpendWord.onClick {
            // Each of the two actions fires whenever its value is present, so one tap can open
            // both the word card's pageUrl and learnWordUrl.
            viewModel.cardsLiveData.value?.find {
                it.type == "word"
            }?.let {
                parentActivity?.handleClickAction(
                    ClickAction(it.pageUrl, ActionType.WEB, it.landscape, "", true))
            }
            viewModel.cardUrlLiveData.value?.let {
                parentActivity?.handleClickAction(
                    ClickAction(it.learnWordUrl, ActionType.WEB, it.landscape, "", true))
            }
        }
        homeExpendBook.onClick {
            // Pads open the book page by route path. Other devices start HomeBookActivity
            // directly.
            if (AppSession.isPad()) {
                ShellActivity.start(context, "main/book_pad")
            } else {
                startActivity(Intent(context, HomeBookActivity::class.java))
            }
        }
        if (AppSession.isPad()) {
            AppSession.getUserLiveData().observe(viewLifecycleOwner, Observer { user ->
                val level = user?.course_position?.level?:0
                if (level != currentLevel) {
                    val padpage = BasicState.majorResources.value
                    val config = padpage?.homePage?.levelConfigs?.find { it.level == level }
                    // currentLevel only changes once a config is found, so a level with no config
                    // yet is tried again on the next emission from either observer.
                    if (config != null) {
                        currentLevel = level
                        homeExpendPadBac2?.loadNormal(config.backgroundImage2)
                    }
                }
            })
            // The user and the resources can arrive in either order, so whichever comes second
            // finds the config and loads the image.
            BasicState.majorResources.observe(viewLifecycleOwner, Observer {
                val level = AppSession.getUser()?.course_position?.level?:0
                if (level != currentLevel) {
                    val config = it.homePage?.levelConfigs?.find { it.level == level }
                    if (config != null) {
                        currentLevel = level
                        homeExpendPadBac2?.loadNormal(config.backgroundImage2)
                    }
                }
            })
        }
        viewModel.cardsLiveData.observe(viewLifecycleOwner, Observer {
            it.forEach { card ->
                val iv = when (card.type) {
                    "song" -> {
                        homeExpendFm
                    }
                    "library" -> {
                        homeExpendBook
                    }
                    else -> {
                        homeExpendWord
                    }
                }
                iv.loadNormal(card.imgUrl, R.drawable.basic_image_holder)
            }
            // The word entry is shown only if some card has type "word".
            homeExpendWord.VISIBLE_OR_GONE(it.any {
                it.type == "word"
            })
        })
        homeExpendTest?.setOnClickListener {
            parentActivity?.onTestEntryTap()
        }
    }
    // -1 means no background has been applied, so the first level seen triggers a load.
    private var currentLevel = -1

    override fun onDestroyView() {
        super.onDestroyView()
        // A new view has no background yet, so the next level is applied again.
        currentLevel = -1
    }

    override fun onResume() {
        super.onResume()
        // Clearing data that is already loaded lets the observers get a fresh emission after
        // loadHomeData.
        if (viewModel.expendLiveData.value != null) {
            viewModel.release()
        }
        parentActivity?.requestPagePopUps(pageTag)
        viewModel.loadHomeData(view)
    }

    override fun createViewModel(): ExpendViewModel {
        // Scoped to the activity, so the instance outlives this fragment's view and is shared with
        // other fragments of the same activity.
        return ViewModelProvider(requireActivity()).get(ExpendViewModel::class.java)
    }

}
