/*
 * Hosts PadUserInfoFragment in the root container and reuses an existing instance instead of
 * adding a second one. It also wires a throttled back button and sends a local pause broadcast
 * once the views are set up. When onReady fires, it opens MainActivity with where=to_home.
 */
package com.dratavia.abc.set

import android.content.Intent
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.abc.nhome.fragment.PadUserInfoFragment
import com.dratavia.annotation.BindPath
import kotlinx.android.synthetic.main.activity_user_info.*
import java.util.concurrent.TimeUnit

@BindPath(name = "app/mine")
class UserInfoActivity : BaseActivity<PlaybackCallback>() {
    override fun initViews() {
        // Looks the fragment up by the userInfo tag so that one restored after recreation is shown
        // rather than duplicated.
        val userInfo = supportFragmentManager.findFragmentByTag("userInfo")
        if (userInfo != null) {
            if (userInfo.isAdded) {
                supportFragmentManager.beginTransaction().show(userInfo).commitAllowingStateLoss()
            } else {
                supportFragmentManager.beginTransaction().add(R.id.root, PadUserInfoFragment(), "userInfo").commitAllowingStateLoss()
            }
        } else {
            supportFragmentManager.beginTransaction().add(R.id.root, PadUserInfoFragment(), "userInfo").commitAllowingStateLoss()
        }
        // throttleFirst lets the first tap finish the activity and drops taps in the following
        // second; the subscription is tied to disposables.
        back.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                finish()
            }.addTo(disposables)
        this.sendLocalBroadcast("com.dratavia.module.basic.fm.pause")
    }

    override fun onReady() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putArgs(arrayOf("where" to "to_home"))
        startActivity(intent)
    }

    /**
     * No presenter is created for this screen.
     */
    override fun createPresenter(): PlaybackCallback? {
        return null
    }

    override fun loadData() {

    }
}
