/*
 * Shows book categories from the home API as tabs, each paired with a list fragment in a
 * ViewPager2. initView starts observing popups from the view model and feeding them into a dialog
 * queue, then fetches the categories inside netLoading. On a 200 response it stores them in
 * bookTypes, builds the pager adapter, styles the tabs, links tabs to pages and turns off swiping.
 * onResume asks the view model for "library" popups, which reach the observer set up in initView.
 */
package com.dratavia.module.home.book.activity

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.statusView
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.dialog.DialogManager
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.netLoading
import com.dratavia.module.home.HomeApiClient
import com.dratavia.module.home.HomeClickHelper
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.BookType

class HomeBookActivity : BaseActivity<BaseViewModel>(), BasicMarker {

    /**
     * Set only on a 200 response; until then the adapter reports zero items.
     */
    private var bookTypes: List<BookType>? = null
    /**
     * Holds popup dialogs, enqueued with the position that comes with each one.
     */
    private val dialogManager = DialogManager(this)

    /**
     * initView and onResume cast viewModel to HomeBookViewModel, which holds because this returns
     * that type.
     */
    override fun createViewModel(): BaseViewModel = obtainHomeBookViewModel()
    
    override fun getLayoutId(): Int
        = R.layout.home_activity_book

    override fun isImmersive(): Boolean
        = true

    override fun isTransparentNav(): Boolean
        = true

    override fun initView() {
        statusView(findViewById(R.id.statusView))
        
        // Observe popups
        (viewModel as HomeBookViewModel).popUpLiveData.observe(this, Observer { (position, dialog) ->
            dialog?.let { dialogManager.enqueue(it, position) }
        })

        // On any code other than 200 or 499, the block throws a BasicException carrying the server
        // message, or fixed text when that message is null.
        window.decorView.rootView.netLoading(stateEmpty = true) {
            // Fetch book types
            val result = HomeApiClient.getApi().getBookTypes()
            when (result.code) {
                200 -> {
                    val data = result.data
                    bookTypes = data

                    findViewById<ViewPager2>(R.id.homeBookViewPager).adapter =
                        object : FragmentStateAdapter(this@HomeBookActivity) {
                            override fun getItemCount(): Int = bookTypes?.size ?: 0
                            override fun createFragment(position: Int): Fragment {
                                // The position is always below getItemCount, which is taken from
                                // the same list, so the get and the !! succeed once bookTypes is
                                // set.
                                val item = bookTypes?.get(position)!!
                                return HomeBookListFragment().apply {
                                    // Each page receives its category's type and its levelList as
                                    // an array.
                                    withArgs(
                                        "type" to item.type,
                                        "levels" to item.levelList.toTypedArray()
                                    )
                                }
                            }
                        }

                    // This listener is added before the mediator attaches, so it is already in
                    // place when the tabs are created.
                    findViewById<TabLayout>(R.id.homeBookTab).addOnTabSelectedListener(object :
                        TabLayout.OnTabSelectedListener {
                        override fun onTabReselected(tab: TabLayout.Tab?) {}
                        override fun onTabUnselected(tab: TabLayout.Tab?) {
                            tab?.let { HomeClickHelper.setTabTextAppearance(it, R.style.HomeBookPhoneNormal) }
                            tab?.view?.scaleX = 1.0f
                            tab?.view?.scaleY = 1.0f
                        }

                        override fun onTabSelected(tab: TabLayout.Tab?) {
                            tab?.let { HomeClickHelper.setTabTextAppearance(it, R.style.HomeBookPhoneSelected) }
                            // A selected tab is scaled up 10 percent and gets the selected text
                            // style; onTabUnselected restores scale 1.0 and the normal style.
                            tab?.view?.scaleX = 1.1f
                            tab?.view?.scaleY = 1.1f
                        }
                    })

                    // Creates one tab per adapter item, labelled with the category name, or empty
                    // when the name is null.
                    TabLayoutMediator(findViewById(R.id.homeBookTab), findViewById(R.id.homeBookViewPager)) { tab, position ->
                        tab.text = bookTypes?.get(position)?.name ?: ""
                    }.attach()

                    // Give only the first tab a start margin
                    val startMargin = (this@HomeBookActivity).dimenInt(R.dimen.pt_8)
                    (0 until findViewById<TabLayout>(R.id.homeBookTab).tabCount).forEach { i ->
                        findViewById<TabLayout>(R.id.homeBookTab).getTabAt(i)?.let {
                            // The cast assumes each tab view uses LinearLayout layout params.
                            val params = it.view.layoutParams as LinearLayout.LayoutParams
                            // With three tabs, tab 0 gets a start margin of pt_8 and tabs 1 and 2
                            // get 0; every other margin is set to 0.
                            params.setMargins(if (0 == i) startMargin else 0, 0, 0, 0)
                        }
                    }

                    // Disable swiping
                    findViewById<ViewPager2>(R.id.homeBookViewPager).isUserInputEnabled = false
                }
                // For 499, a logged-in session is marked as logged out and index 0 is posted; if
                // the user is already logged out, nothing happens.
                499 -> {
                    if (AppSession.isLogin()) {
                        AppSession.setLogin(false)
                        BasicState.currentIndex.postValue(0)
                    }
                }
                else -> throw BasicException(result.msg ?: "服务器异常")
            }
        }

        findViewById<ImageView>(R.id.homeBookBack).setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        // Popups are requested again on every resume, so each return to this screen can enqueue
        // new dialogs.
        super.onResume()
        (viewModel as HomeBookViewModel).loadPopUps("library")
    }

    /**
     * ViewModelProvider returns the same instance for the whole life of this activity.
     */
    fun obtainHomeBookViewModel(): HomeBookViewModel =
        ViewModelProvider(this).get(HomeBookViewModel::class.java)
}
