/*
 * Hosts a web page fragment in a screen whose title bar, back button and loading indicator are
 * driven through the X5WebView callbacks. onCreate reads intent extras for full-screen mode,
 * screen wake, course id and an optional overlay fragment, and starts a 3 s timer that reveals the
 * back button. initView pauses downloads and attaches the WebFragment with the url and cid. Back
 * presses and video results are forwarded to the page as script calls.
 */
package com.dratavia.abc.web

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dratavia.core.R
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.setStreamVolume
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.singleactivity.VideoNoAnimActivity
import com.dratavia.annotation.BindPath
import com.dratavia.libdownload.DownloadManager
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.extension.cancelTry
import com.dratavia.module.basic.extension.putArgs
import com.dratavia.module.basic.extension.VISIBLE as setVisibleBasic
import com.dratavia.module.basic.route.DrataviaRoute
import kotlinx.android.synthetic.main.activity_x5.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Registered under the route name "app/web".
 */
@BindPath(name = "app/web")
class X5WebActivity : BaseActivity<BaseViewModel>(), X5WebView {
    private val videoRequestCode = 1100
    /**
     * Used as the cid when the intent carries no "cid" extra.
     */
    private var currentCid = "0_0_0"
    private val webFragment = WebFragment()
    /**
     * Holds the delayed back-button reveal so hideBackButton can cancel it.
     */
    private var loadingJob: Job? = null
    override fun onCurrentUrl(url: String) {

    }

    override fun showLoading() {
        x5_loading.visible()
    }

    override fun showBackButton() {
        x5_back.visible()
    }

    override fun hideLoading() {
        x5_loading.gone()
    }

    override fun restoreBackButton() {
        showBackButton()
    }

    override fun hideBackButton() {
        // Cancelling stops a pending 3 s reveal, so the button stays hidden.
        loadingJob?.cancelTry()
        x5_back.gone()
    }

    override fun setTitleText(title: String?) {
        x5_title_name.text = title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFormat(PixelFormat.TRANSLUCENT)
        if (!intent.getBooleanExtra("isFullScreen", false)) {
            x5_title_group.visible()
            // loadingJob is not yet assigned here, so this only hides the button; the timer
            // started below still shows it after 3 s.
            hideBackButton()
        }
        if (intent.getBooleanExtra("keepScreenOn", false)) {
            window.decorView.keepScreenOn = true
        }
        if (intent.hasExtra("cid")) {
            currentCid = intent.getStringExtra("cid")
        }
        setStreamVolume()
        // A non-empty "jsonName" adds the fragment registered as "step/load" on top of x5WebRoot,
        // passing the name through.
        intent.getStringExtra("jsonName").let {
            if (!it.isNullOrEmpty()) {
                val step = DrataviaRoute.instance.getClazz("step/load")
                        .newInstance() as Fragment
                step.arguments = Bundle().putArgs(
                        Pair("jsonName", it)
                )
                supportFragmentManager.beginTransaction().add(R.id.x5WebRoot, step, "step/load").commit()
            }
        }
        // Show the back button after 3 s unless hideBackButton cancels this first
        loadingJob = launch {
            delay(3000)
            x5_back.setVisibleBasic()
        }
    }

    override fun onBackPressed() {
        // The page is always told about the back press; the activity closes only when the fragment
        // reports a local page, otherwise the page handles it.
        webFragment.runScript("appAndroidBackButton()")
        if (webFragment.isLocalPage()) {
            finish()
        }

    }

    override fun getLayoutId(): Int = R.layout.activity_x5

    /**
     * The !! throws a NullPointerException if isPortrait returns null; landscape means full screen
     * here.
     */
    override fun isFullscreen(): Boolean = !isPortrait()!!

    override fun isLightStatusBar(): Boolean = !isPortrait()!!

    override fun isTransparentNav(): Boolean = isPortrait()!!

    override fun initView() {
        // Downloads are paused whenever this screen builds its views.
        DownloadManager.getInstance().pause()
        val bundle = Bundle()
        bundle.putString("url", intent.getStringExtra("url"))
        bundle.putString("cid", currentCid)
        webFragment.arguments = bundle
        // Allowing state loss lets the fragment be added even after the state is saved, at the
        // cost of losing it on restore.
        supportFragmentManager.beginTransaction().add(R.id.x5_container, webFragment)
                .commitAllowingStateLoss()
        x5_back.setOnClickListener {
            finish()
        }
        x5_title_close.setOnClickListener {
            finish()
        }
    }

    /**
     * The result comes back through onActivityResult under videoRequestCode.
     */
    fun openVideo(url: String) {
        val intent = Intent(this, VideoNoAnimActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("guidevideo", false)
        startActivityForResult(intent, videoRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == videoRequestCode) {
            // Only RESULT_OK reports playEnd(1); a cancel or any other result reports playEnd(0).
            if (resultCode == Activity.RESULT_OK) {
                webFragment.runScript("playEnd(1)")
            } else {
                webFragment.runScript("playEnd(0)")
            }
        }
    }

    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }
}
