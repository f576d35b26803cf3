/*
 * Shows a two-column grid of books for one level and type taken from the fragment arguments, and
 * opens a tapped book's page in a web activity. Its view model is shared through the host
 * activity. The first load runs through netLoading in initView, and onResume reloads only after
 * items exist. loadBooks maps the response code: 200 fills the adapter, 499 ends a live login
 * session, and any other code throws BasicException for the caller to report.
 */
package com.dratavia.module.home.book.activity

import androidx.lifecycle.ViewModelProvider
import com.dratavia.module.basic.BasicMarker
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.chineseOrNull
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.home.HomeApiClient
import com.dratavia.module.home.R
import com.dratavia.module.home.addOffsetDecoration
import com.dratavia.module.home.bean.BookEntity
import com.dratavia.module.home.book.HomeBookAdapter
import kotlinx.coroutines.launch

class HomeBookListDetailFragment : BaseFragment<HomeBookActivity, HomeBookViewModel>() {
    override fun createViewModel(): HomeBookViewModel = obtainViewModel()
    fun obtainViewModel(): HomeBookViewModel
        {
            // Scoping to requireActivity gives sibling fragments the same instance, and it throws
            // if the fragment is not attached.
            return ViewModelProvider(requireActivity())[HomeBookViewModel::class.java]
        }

    private val adapter = HomeBookAdapter {
        // A book flagged needLogin routes a logged-out user through login first, and the page
        // opens only when the login callback reports success.
        if (it.needLogin && !AppSession.isLogin()) {
            parentActivity?.openLogin { isLoginSuccess ->
                if (isLoginSuccess) {
                    parentActivity?.openWebActivity(it.pageURL, it.landscape)
                }
            }
            // Without this return, the page would also open at once below, before login finished.
            return@HomeBookAdapter
        }

        parentActivity?.openWebActivity(it.pageURL, it.landscape)
    }

    override fun getLayoutId(): Int = R.layout.home_fragment_book_list_detail

    override fun initView() {
        // With no context the margin falls back to 0, so the grid gets no spacing.
        val margin = context?.dimenInt(R.dimen.pt_20) ?: 0
        val homeBookListDetailRv: RecyclerView = requireView().findViewById(R.id.homeBookListDetailRv)
        homeBookListDetailRv.addOffsetDecoration { rect, _, isLastRow ->
            rect.top = margin
            // If the margin resolves to 20 px, every row gets 20 on top, and only the last row
            // gets 40 below.
            rect.bottom = if (isLastRow) margin * 2 else 0
        }
        homeBookListDetailRv.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        homeBookListDetailRv.adapter = adapter

        view?.netLoading { loadBooks() }
    }

    override fun onResume() {
        super.onResume()
        // Reload on return only once items exist, so the first load stays with netLoading.
        // Errors here show as a toast only when a message can be derived.
        if (adapter.itemCount != 0) {
            launch {
                try {
                    loadBooks()
                } catch (e: Throwable) {
                    e.chineseOrNull()?.let { toast(it) }
                }
            }
        }
    }

    private suspend fun loadBooks() {
        // Missing arguments or an empty level or type skip the request silently, so the adapter
        // keeps whatever it holds.
        val bundle = arguments ?: return
        val level = bundle.getString("level")
        val type = bundle.getString("type")

        if (level.isNullOrEmpty() || type.isNullOrEmpty()) return

        val result = HomeApiClient.getApi().getBookLevels(level, type)
        when (result.code) {
            200 -> {
                adapter.setItems(result.data)
            }

            // This branch throws nothing, so onResume shows no toast and the current items stay in
            // place.
            499 -> {
                // 登录失效
                if (AppSession.isLogin()) {
                    AppSession.setLogin(false)
                    BasicState.currentIndex.postValue(0)
                }
            }

            else -> {
                // The server message is used when present, and otherwise a fixed fallback text.
                throw BasicException(result.msg ?: "服务器异常")
            }
        }
    }
}
