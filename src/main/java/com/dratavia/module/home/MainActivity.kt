/*
 * Shows SpecialFragment in the main layout's container. When AppSession reports no login, it first
 * logs in and refreshes the user through EventTracker. That login runs on loginScope, which
 * onDestroy cancels, so the fragment is added only if both calls finish while the activity is
 * alive. A LOGIN click action repeats the login and user refresh on a separate MainScope. Every
 * other action and the remaining callback overrides do nothing.
 */
package com.dratavia.module.home

import androidx.lifecycle.ViewModelProvider
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicViewCallback
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.bean.ClickTopage
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.basic.extension.chineseOrNull
import com.dratavia.module.home.special.SpecialFragment
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : BaseActivity<BaseViewModel>(), BasicViewCallback, BasicActionCallback {

    /**
     * Scope for the startup login in initView, kept in a field so onDestroy can cancel it.
     */
    private val loginScope = MainScope()

    override fun onDestroy() {
        // Cancelled before super.onDestroy, so a pending login coroutine stops at its next
        // suspension.
        loginScope.cancel()
        super.onDestroy()
    }

    override fun isPageVisible(): Boolean
        = false

    override fun isNetworkAvailable(): Boolean
        = true

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {
        // Both branches add the same fragment; only the not-logged-in path waits for login first.
        if (AppSession.isLogin()) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, SpecialFragment())
                .commitAllowingStateLoss()
        } else {
            // Log in first, then show the special page
            loginScope.launch {
                try{
                    EventTracker.login("10000000000", "PASSWORD_PLACEHOLDER")
                    // This runs only after login returns without throwing, and a failure in either
                    // call skips the fragment transaction.
                    EventTracker.refreshUser()
                    // commitAllowingStateLoss lets the commit go through even if the coroutine
                    // resumes after the activity state was saved.
                    supportFragmentManager.beginTransaction()
                        .add(R.id.fragmentContainer, SpecialFragment())
                        .commitAllowingStateLoss()
                }catch (e: Throwable){
                    // The cancellation at onDestroy shows no toast.
                    e.chineseOrNull()?.let { toast(it) }
                    e.printStackTrace()
                }
            }
        }
    }

    override fun isLightStatusBar(): Boolean
        = true

    override fun getReceiverActions(): Array<String> {
        return arrayOf(
            "com.dratavia.abc.huawei.lesson.card"
        )
    }

    override fun createViewModel(): BaseViewModel {
        // The activity-scoped provider returns the same BaseViewModel across configuration
        // changes.
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun handleClickAction(clickAction: ClickAction) {
        when (clickAction.action) {
            ActionType.LOGIN -> {
                // A new MainScope is made for each LOGIN click, separate from loginScope, so
                // onDestroy does not cancel this work.
                MainScope().launch {
                    try{
                        EventTracker.login("10000000000", "LOGIN_PASSWORD_PLACEHOLDER")
                        EventTracker.refreshUser()
                    }catch (e: Throwable){
                        // Unlike initView, this path always toasts, using chinese() rather than
                        // chineseOrNull().
                        toast(e.chinese())
                        e.printStackTrace()
                    }
                }
            }
            else -> {}
        }
    }

    override fun handleClickToPage(clickTopage: ClickTopage) {
    }

    override fun selectLevel(level: (Int) -> Unit) {
    }

    override fun onTestEntryTap() {
    }

    override fun requestPagePopUps(pageName: String) {
    }

    override fun setLoading(loading: Boolean) {
    }

    override fun onCurrentUrl(tabImage: String) {
    }
}
