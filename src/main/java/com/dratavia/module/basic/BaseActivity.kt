/*
 * Base for activities that own a view model. onCreate styles the bars from overridable hooks, may
 * fix the orientation, inflates the layout and creates the view model. It then posts initView so
 * it runs after onCreate returns. Subclasses that list receiver actions get a local broadcast
 * receiver that forwards intents to child BaseFragments. The activity is its own coroutine scope
 * on the main thread, cancelled in onDestroy.
 */
package com.dratavia.module.basic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.core.AppSession
import com.dratavia.module.basic.extension.applyStatusBarStyle
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseActivity<VM : BaseViewModel> : FragmentActivity(), CoroutineScope {

    open lateinit var viewModel: VM

    private val scope = MainScope()
    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onReceiveIntent(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bar styling runs before setContentView; the hooks feed each other, e.g. on a pad
        // isLightStatusBar is true, so isImmersive is true and the nav bar becomes transparent.
        this.window.applyStatusBarStyle(isImmersive(), getNavBarColor(), getBarColor(),
                isTransparentNav(), isLightStatusBar(), isFullscreen())
        // A null from isPortrait leaves the orientation unchanged.
        isPortrait()?.also {
            requestedOrientation = if (it) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        setContentView(getLayoutId())
        viewModel = createViewModel()
        with(window.decorView) {
            post(object : Runnable {
                override fun run() {
                    initView()
                }
            })
        }
        // The receiver is registered only when actions are listed, and onDestroy repeats the same
        // test to decide whether to unregister, so the list should be stable.
        if (getReceiverActions()?.isNotEmpty() == true) {
            LocalBroadcastManager.getInstance(this).also { manager ->
                val filter = IntentFilter().also { f ->
                    getReceiverActions()?.forEach {
                        f.addAction(it)
                    }
                }
                manager.registerReceiver(localReceiver, filter)
            }
        }
    }

    /**
     * By default the intent goes only to directly attached fragments that extend BaseFragment.
     */
    open fun onReceiveIntent(intent: Intent?) {
        supportFragmentManager.fragments.forEach {
            if (it is BaseFragment<*,*>) {
                it.onReceiveIntent(intent)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (getReceiverActions()?.isNotEmpty() == true) {
            LocalBroadcastManager.getInstance(this).apply {
                unregisterReceiver(localReceiver)
            }
        }
        try {
            // This is the CoroutineScope cancel on the activity, ending every coroutine launched
            // from it; anything it throws is swallowed.
            cancel()
        } catch (throwable: Throwable) {}
    }

    abstract fun initView()

    abstract fun getLayoutId(): Int

    abstract fun createViewModel(): VM

    open fun isFullscreen() = false

    override fun isImmersive() = isLightStatusBar()

    open fun isTransparentNav() = false

    open fun getNavBarColor() = if (isImmersive()) Color.TRANSPARENT else Color.WHITE

    open fun getBarColor() = Color.WHITE

    /**
     * if light status bar, then return TRUE
     * otherwise, return FALSE
     */
    open fun isLightStatusBar() = AppSession.isPad()

    /**
     * By default it reads the launching intent's isPortrait extra, falling back to portrait on
     * phones and landscape on pads.
     */
    open fun isPortrait(): Boolean? = intent.getBooleanExtra("isPortrait", !AppSession.isPad())

    open fun getReceiverActions(): Array<String>? = null

    /**
     * Coroutines launched from the activity run in MainScope, on the main dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
