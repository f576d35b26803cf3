/*
 * Shows one filtered page of theme cards, read from an ExpendViewModel shared at activity scope
 * and chosen by the "type" argument. initView attaches the adapter and spacing, then calls
 * filterThemes to fill the list from whatever the view model holds at that moment. Nothing here
 * observes later changes, so filterThemes must be called again to refresh the list. A card tap
 * becomes a web ClickAction sent to the parent activity.
 */
package com.dratavia.module.home.expand

import android.graphics.Rect
import com.dratavia.module.basic.BasicMarker
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.ExpendCard
import kotlinx.android.synthetic.main.home_fragment_expend_list.*

class ExpendListFragment : BaseFragment<BasicActionCallback, BaseViewModel>() {
    // Opens the card's pageUrl as a web action with its landscape flag; nothing happens while
    // parentActivity is null.
    private val adapter = ExpendListAdapter {
        parentActivity?.handleClickAction(
            ClickAction(
                it.pageUrl,
                ActionType.WEB, it.landscape, ""
            )
        )
    }

    // Returns the activity-scoped instance, which is what makes the cast to ExpendViewModel in
    // filterThemes hold.
    override fun createViewModel(): BaseViewModel {
        return obtainViewModel()
    }

    override fun initView() {
        homeExpendListRV.adapter = adapter
        homeExpendListRV.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Falls back to 0 when the fragment has no context, which removes all spacing.
            private val space = context?.dimenInt(R.dimen.pt_20) ?: 0
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State,
            ) {
                val index = parent.getChildAdapterPosition(view)
                // With a space of 20, the first item gets 10 on top, the last item gets 60 below,
                // and every other item gets 20 below.
                outRect.bottom =
                    if (index + 1 == parent.adapter?.itemCount) space * 3 else space
                outRect.top = if (index == 0) space / 2 else 0
            }

        })
        filterThemes()
    }

    override fun getLayoutId(): Int {
        return R.layout.home_fragment_expend_list
    }

    // "全部" shows every theme, any other type keeps the themes whose level list contains it
    fun filterThemes() {
        // If the type argument is missing or no data has loaded yet, the adapter keeps its current
        // list.
        arguments?.getString("type")?.let { type ->
            val currentExpend = (viewModel as ExpendViewModel).expendLiveData.value
            if (currentExpend != null) {
                val newList = when (type) {
                    "全部" -> {
                        currentExpend.themes
                    }

                    else -> {
                        val products = arrayListOf<ExpendCard>()
                        currentExpend.themes.forEach { expendCard ->
                            if (expendCard.levelList.contains(type)) products.add(expendCard)
                        }
                        products
                    }
                }
                // For "全部" the adapter gets the view model's own list; every other type gets a
                // freshly built list.
                adapter.setCards(newList)
            }
        }
    }

    fun obtainViewModel(): ExpendViewModel {
        // requireActivity throws if the fragment is not attached, so this must run only while
        // attached.
        return ViewModelProvider(requireActivity()).get(ExpendViewModel::class.java)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
