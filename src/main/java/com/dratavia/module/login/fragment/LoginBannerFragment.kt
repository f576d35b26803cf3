/*
 * Shows a three-slide, auto-rotating image banner with a button that leads to login and a link
 * that skips to the main page. Images are drawable resources found by name, using the pad or phone
 * set according to AppSession. The view model is the activity-scoped LoginViewModel, which the
 * other login fragments share. Scrolling starts in initView and again in onStart, and stops in
 * onStop, so the banner only rotates while the fragment is visible.
 */
package com.dratavia.module.login.fragment

import android.graphics.Color
import com.dratavia.module.basic.BasicMarker
import com.dratavia.core.AppSession
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.statusView
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.login.LoginViewModel
import com.dratavia.module.login.R
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.indicator.CircleIndicator
import kotlinx.android.synthetic.main.login_fragment_banner.*

class LoginBannerFragment : LoginBaseFragment(), Dismissible {

    // Uses the activity-scoped instance from getLoginViewModel instead of a fragment-owned one, so
    // state is shared with sibling login pages.
    override fun createViewModel(): BaseViewModel = getLoginViewModel()

    override fun initView() {
        context?.let {
            it.statusView(statusView)
        }
        BaseApplication.context.sendMTAEvent("sign_up_enter")
        // Builds three drawable ids from names ending in 0, 1 and 2, for example
        // "login_banner_phone_1". getIdentifier returns 0 when no drawable has that name.
        val imageList = mutableListOf<Int>().apply {
            (0..2).forEach {
                val name = if (AppSession.isPad()) {
                    "login_banner_pad_"
                } else {
                    "login_banner_phone_"
                }
                // If the fragment has no context, the lookup falls back to a fixed package name.
                add(
                    resources.getIdentifier(
                        name + it,
                        "drawable",
                        context?.packageName ?: "com.dratavia.abc"
                    )
                )
            }
        }
        (loginBanner as com.youth.banner.Banner<Int, LoginBannerAdapter>).setAdapter(LoginBannerAdapter(imageList))
        // The !! throws if the fragment is not attached to a context at this point.
        loginBanner.setIndicator(CircleIndicator(context!!))
        // style the indicator
        loginBanner.setIndicatorSelectedColor(Color.parseColor("#FFFFFF"))
        loginBanner.setIndicatorNormalColor(Color.parseColor("#4DFFFFFF"))
        loginBanner.setIndicatorGravity(1)
        // Each dimension falls back to 0 when there is no context.
        loginBanner.setIndicatorSpace(context?.dimenInt(R.dimen.pt_10) ?: 0)
        loginBanner.setIndicatorWidth(
            context?.dimenInt(R.dimen.pt_7) ?: 0,
            context?.dimenInt(R.dimen.pt_10) ?: 0
        )
        // Each slide stays on screen for 2000 ms before the banner advances.
        loginBanner.setLoopTime(2000L)
        loginBanner.start()
        loginBannerBtn.setOnClickListener {
            parentActivity?.startLogin()
        }
        loginBannerJump.setOnClickListener {
            parentActivity?.openMainPage()
        }
    }

    override fun getLayoutId(): Int = R.layout.login_fragment_banner

    override fun onStart() {
        super.onStart()
        // Restarts auto-scrolling when the fragment becomes visible again. This pairs with onStop
        // so the loop does not run in the background.
        loginBanner.start()
    }

    override fun onStop() {
        super.onStop()
        loginBanner.stop()
    }

    fun getLoginViewModel(): LoginViewModel =
        ViewModelProvider(requireActivity())[LoginViewModel::class.java]

    override fun isLoginMode(): Boolean = false

    // Binds each Int drawable id to an ImageView and gives the slide a background color chosen by
    // its position.
    class LoginBannerAdapter : BannerAdapter<Int, LoginBannerAdapter.LoginBannerViewHolder>{
        constructor(list: MutableList<Int>) : super(list)
        private val colors = arrayOf("#FFBE46", "#FF5A5A", "#2A7EA0")

        override fun onCreateHolder(parent: ViewGroup, viewType: Int): LoginBannerViewHolder {
            return LoginBannerViewHolder(parent.inflateView(R.layout.login_item_banner))
        }

        override fun onBindView(holder: LoginBannerViewHolder?, data: Int?, position: Int, size: Int) {
            // A null id binds resource 0, which leaves the image empty.
            holder?.imageView?.setImageResource(data ?: 0)
            // position indexes the three-entry colors array, so the list must hold at most three
            // items, matching the three ids built in initView.
            holder?.bgView?.setBackgroundColor(Color.parseColor(colors[position]))
        }

        class LoginBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Both views are nullable because findViewById returns null when the inflated layout
             * lacks that id.
             */
            val imageView: ImageView? = view.findViewById(R.id.imageView)
            val bgView: View? = view.findViewById(R.id.bgView)
        }
    }
}
