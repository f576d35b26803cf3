/*
 * Hosts one routed fragment inside a generic screen with a title and a back button. Callers go
 * through start, which packs the route name, the title and optional display settings into Intent
 * extras. The bar, colour, immersion and orientation overrides read those extras back, and each
 * falls back to the BaseActivity value when its key is absent. initView then looks up the fragment
 * by route name and attaches it.
 */
package com.dratavia.module.basic.activity

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import com.dratavia.abc.extensions.statusView
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.R
import com.dratavia.module.basic.route.DrataviaRoute
import kotlinx.android.synthetic.main.basic_activity_shell.*

class ShellActivity : BaseActivity<BaseViewModel>() {

    override fun getLayoutId(): Int = R.layout.basic_activity_shell

    // Each of these overrides reads one extra that start writes, under the key shown, and returns
    // the BaseActivity value when that key is missing.
    override fun isLightStatusBar(): Boolean = intent.getBooleanExtra("isFullScreen", super.isLightStatusBar())

    override fun isTransparentNav(): Boolean = intent.getBooleanExtra("isBlackStatusText", super.isTransparentNav())

    override fun getBarColor(): Int = intent.getIntExtra("cusNavigationBarColor", super.getBarColor())

    override fun getNavBarColor(): Int = intent.getIntExtra("cusStatusBarColor", super.getNavBarColor())

    override fun isImmersive(): Boolean = intent.getBooleanExtra("isTranslucent", super.isImmersive())

    override fun isFullscreen(): Boolean = intent.getBooleanExtra("isHideNavigationBar", super.isFullscreen())

    // Never returns null despite the nullable type: a null base value becomes false before it is
    // used as the default.
    override fun isPortrait(): Boolean? = intent.getBooleanExtra("isScreenPortrait", super.isPortrait() ?: false)

    override fun initView() {
        statusView?.let { statusView(it) }
        shellTitle?.text = intent.getStringExtra("titleName")
        shellBack.setOnClickListener {
            finish()
        }

        // DrataviaRoute picks the fragment from the routeName extra, and the commit runs
        // synchronously, so the fragment is in place when initView returns; the state-loss variant
        // does not throw if state was already saved.
        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.add(
                R.id.shellFrameLayout, DrataviaRoute.instance.getFragment(
                intent.getStringExtra("routeName")
        )
        ).commitNowAllowingStateLoss()
    }

    override fun createViewModel(): BaseViewModel =
            ViewModelProvider(this).get(BaseViewModel::class.java)

    companion object {
        fun start(
                context: Context?,
                routeName: String,
                titleName: String? = "",
                isFullScreen: Boolean? = null,
                isBlackStatusText: Boolean? = null,
                cusNavigationBarColor: Int? = null,
                cusStatusBarColor: Int? = null,
                isTranslucent: Boolean? = null,
                isHideNavigationBar: Boolean? = null,
                isScreenPortrait: Boolean? = null

        ) {
            // Does nothing when context is null; otherwise each argument is written as an extra
            // whose key matches its parameter name.
            context?.apply {
                startActivity(Intent(this, ShellActivity::class.java).apply {
                    putExtra("isFullScreen", isFullScreen)
                    putExtra("isBlackStatusText", isBlackStatusText)
                    putExtra("cusNavigationBarColor", cusNavigationBarColor)
                    putExtra("cusStatusBarColor", cusStatusBarColor)
                    putExtra("isTranslucent", isTranslucent)
                    putExtra("isHideNavigationBar", isHideNavigationBar)
                    putExtra("isScreenPortrait", isScreenPortrait)
                    putExtra("routeName", routeName)
                    putExtra("titleName", titleName)
                })
            }
        }
    }
}
