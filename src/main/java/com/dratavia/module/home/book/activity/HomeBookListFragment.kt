/*
 * Hosts a ViewPager2 with one HomeBookListDetailFragment page per entry in the "levels" argument,
 * and each page gets the shared "type" plus its own level. TabLayoutMediator builds one tab per
 * page labelled with the level. A selection listener switches each tab's text style, and edge
 * margins are applied to the tab views once they exist. If the fragment has no arguments, nothing
 * is set up.
 */
package com.dratavia.module.home.book.activity

import androidx.fragment.app.Fragment
import com.dratavia.module.basic.BasicMarker
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.home.R
import com.dratavia.module.home.setTabTextAppearance
import android.widget.LinearLayout

class HomeBookListFragment : BaseFragment<HomeBookActivity, HomeBookViewModel>() {
    override fun createViewModel(): HomeBookViewModel = obtainViewModel()
    fun obtainViewModel(): HomeBookViewModel
        {
            return ViewModelProvider(requireActivity())[HomeBookViewModel::class.java]
        }

    override fun getLayoutId(): Int = R.layout.home_fragment_book_list

    override fun initView() {
        val arguments = arguments
        if (arguments != null) {
            val type = arguments.getString("type")
            val levels: Array<String>? = arguments.getStringArray("levels")

            val homeBookListVP: ViewPager2 = requireView().findViewById(R.id.homeBookListVP)
            // Passing this fragment ties the pages to its child fragment manager and lifecycle.
            homeBookListVP.adapter = object : FragmentStateAdapter(this) {
                // A null levels array gives zero pages and zero tabs.
                override fun getItemCount(): Int = levels?.size ?: 0
                override fun createFragment(position: Int): Fragment {
                    return HomeBookListDetailFragment().apply {
                        // createFragment runs only when a page exists, so levels is non-null here.
                        // A null type reaches the detail fragment, which then skips loading.
                        withArgs("type" to type, "level" to levels?.get(position)!!)
                    }
                }
            }
            val homeBookListTab: TabLayout = requireView().findViewById(R.id.homeBookListTab)
            homeBookListTab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        it.setTabTextAppearance(R.style.HomeExpendTabSelected)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.let {
                        it.setTabTextAppearance(R.style.HomeExpendTabNormal)
                    }
                }

                // Reselecting a tab changes nothing.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

            })
            // attach() creates the tabs, so the margin loop below must run after it or tabCount
            // would be 0.
            TabLayoutMediator(homeBookListTab, homeBookListVP) { tab, position ->
                val level = levels?.get(position) ?: ""
                // For example, level "3" gives the label "L3".
                tab.text = "L$level"
            }.attach()
            val margin = context?.dimenInt(R.dimen.pt_8) ?: 0
            for (i in 0 until homeBookListTab.tabCount) {
                val tab = homeBookListTab.getTabAt(i)
                tab?.let {
                    val layoutParams = it.view.layoutParams as LinearLayout.LayoutParams
                    // With margin 8 and three tabs, the margins run left 16 for the first tab,
                    // left 8 for the others, and right 16 for the last. A single tab gets 16 on
                    // both sides. The cast assumes the tab view sits in a LinearLayout.
                    layoutParams.setMargins(if (i == 0) margin * 2 else margin, 0, if (i == homeBookListTab.tabCount - 1) margin * 2 else 0, 0)
                }
            }
        }
    }
}
