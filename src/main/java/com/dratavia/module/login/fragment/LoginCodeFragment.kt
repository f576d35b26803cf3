/*
 * Phone-number page that requests an SMS code, either for plain phone login (type argument 0) or
 * for binding a phone number during a third-party login (any other type). Each edit checks the
 * number against the country held in the shared LoginViewModel and posts the result to flagPairs,
 * and observing flagPairs enables or disables the send button. Country changes, such as those made
 * on the picker page, come back through the country LiveData and refill the prefix and the number.
 * A successful code request switches the activity to its next login page.
 */
package com.dratavia.module.login.fragment

import android.os.Bundle
import com.dratavia.module.basic.BasicMarker
import com.dratavia.core.AppSession
import android.text.Editable
import android.text.TextWatcher
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.setTextSelection
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.closeInputBoard
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.LoginViewModel
import com.dratavia.module.login.R
import com.dratavia.module.login.bean.Country
import com.dratavia.module.login.matchesCountry
import kotlinx.android.synthetic.main.login_fragment_code.*

class LoginCodeFragment : LoginBaseFragment(), Dismissible {

    // Sets the tag during construction, before any lifecycle callback runs.
    init {
        pageTag = "code"
    }

    override fun createViewModel(): BaseViewModel = getLoginViewModel()

    override fun initView() {
        // A missing argument bundle or missing key is treated as 0, the plain phone-login flow.
        val loginType = arguments?.getInt("type", 0) ?: 0
        loginCodePhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The hint shows only while the field is empty.
                loginCodePhoneHint.VISIBLE_OR_GONE(s?.isEmpty() == true)
                loginCodeLine.isEnabled = s?.isEmpty() == true
                // While no country is selected, the match result is false, so the button stays
                // disabled. The second element of the pair is always true here, and postValue
                // delivers the pair to the observer later on the main thread.
                val country = (viewModel as LoginViewModel).country.value
                (viewModel as LoginViewModel).flagPairs.postValue(
                    Pair(country != null && country.matchesCountry(s.toString()), true)
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })
        (viewModel as LoginViewModel).flagPairs.observe(this, Observer { pair ->
            loginCodeBtn.isEnabled = pair.first && pair.second
        })
        (viewModel as LoginViewModel).country.observe(this, Observer<Country> {
            // Shows the dial prefix, for example code 86 appears as "+86".
            loginCodeCountry.text = "+${it.code}"
            // Restores the number stored on the country object, which the password-switch click
            // saves, so the typed number survives a page change.
            loginCodePhone.setTextSelection(it.phone)
        })

        loginCodeBtn.onClick {
            val activity = parentActivity
            // Clicks are ignored until the activity reports that its login fragment is ready.
            if (activity != null && activity.isLoginFragmentReady()) {
                parentActivity?.closeInputBoard()
                // The code request runs inside the block passed to showTaotaoLoading, after the
                // keyboard is closed.
                parentActivity?.showTaotaoLoading("正在获取验证码", {
                    if (loginType != 0) {
                        BaseApplication.context.sendMTAEvent(
                            if (AppSession.isPad()) "login_pad" else "login_phone",
                            "login_wechat_bind_code" to "login_wechat_bind_code"
                        )
                        // For the binding flow, the pending user and the typed number are sent
                        // with loginType. On success, the activity switches to page 0, carrying
                        // the same type.
                        if ((viewModel as LoginViewModel).sendSmsCode(
                                parentActivity?.pendingUser,
                                loginCodePhone.text.toString(),
                                loginType
                            )) {
                            parentActivity?.switchLoginPage(0, loginType)
                        }
                    } else {
                        BaseApplication.context.sendMTAEvent(
                            if (AppSession.isPad()) "login_pad" else "login_phone",
                            "login_phone_code" to "login_phone_code"
                        )
                        // The plain flow sends only the number, and on success switches pages
                        // using switchLoginPage's default arguments.
                        if ((viewModel as LoginViewModel).sendMessageCode(loginCodePhone.text.toString())) {
                            parentActivity?.switchLoginPage()
                        }
                    }
                })
            }
        }

        loginCodeToPw.onClick {
            // The number is copied into the current country only when something was typed, so an
            // empty field does not overwrite a stored number.
            if (loginCodePhone.text.isNotEmpty()) {
                (viewModel as LoginViewModel).country.value?.apply {
                    phone = loginCodePhone.text.toString()
                }
            }
            parentActivity?.getLoginFragment()?.showPassword()
        }

        loginCodeCountry.onClick {
            BaseApplication.context.sendMTAEvent(
                if (AppSession.isPad()) "login_pad" else "login_phone",
                "login_phone_country" to "login_phone_country"
            )
            // Opens the country picker by tag. The chosen country returns through the country
            // observer above.
            parentActivity?.getLoginFragment()?.showFragment("country")
        }

        loginCodePhone.requestFocus()

        // Huawei login is launched automatically only in the plain flow, and only when it is
        // available.
        if (LoginActivity.isHuaweiAvailable() && loginType == 0) {
            parentActivity?.launchHuaweiLogin()
        }

        // The binding flow hides the switch to password login and retitles the page. The provider
        // name in the message depends on whether loginType is 1 or another value.
        if (loginType > 0) {
            loginCodeToPw.GONE()
            loginCodeTitle.text = "绑定手机号码"
            textView.text = "您正在使用${if (loginType == 1) "华为" else "微信"}登录，需绑定手机号码"
            loginCodePhoneHint.text = "请输入手机号"
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // These calls run once the activity is created and fill the ad image view and the slogan
        // view through the parent activity.
        parentActivity?.loadBannerImage(loginCodeAd)
        parentActivity?.loginVip(loginVipSlogen)
    }

    override fun getLayoutId(): Int = R.layout.login_fragment_code

    // Reports login mode only when the type argument is 0 or missing.
    override fun isLoginMode(): Boolean = (arguments?.getInt("type", 0) ?: 0) == 0

    fun getLoginViewModel(): LoginViewModel =
        ViewModelProvider(requireActivity())[LoginViewModel::class.java]
}
