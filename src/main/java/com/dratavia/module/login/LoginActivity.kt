package com.dratavia.module.login

import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.nlogin.info.LoginInfoActivity
import com.dratavia.core.AppSession
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BasicMarker
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.FlagListener
import com.dratavia.module.basic.LiveDataRegistry
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.login.bean.LoginResult
import com.dratavia.module.login.fragment.LoginBannerFragment
import com.dratavia.module.login.fragment.LoginFragment
import com.huawei.android.hms.agent.HMSAgent

/**
 * Login host (route "login/login" through [Login.open]): the onboarding banner when login may be
 * skipped, then LoginFragment with its code, password, country and reset pages.
 */
class LoginActivity : BaseActivity<LoginViewModel>(), BasicMarker {

    companion object {
        /** Login may be skipped: the banner and the skip button lead to the main page. */
        var isBypass = false
        /** 0 phone login; 1 Huawei, other values WeChat: bind a phone number. */
        var loginType = 0
        var listener: FlagListener? = null

        // Huawei account sign-in is not among the HMS parts the app can reach (pay only).
        fun isHuaweiAvailable(): Boolean = false
    }

    /** Third-party account waiting for a phone number (binding mode). */
    var pendingUser: Any? = null

    override fun getLayoutId(): Int = R.layout.login_activity

    override fun createViewModel(): LoginViewModel = ViewModelProvider(this).get(LoginViewModel::class.java)

    override fun initView() {
        if (supportFragmentManager.fragments.isEmpty()) {
            if (isBypass) {
                supportFragmentManager.beginTransaction()
                        .replace(R.id.loginContainer, LoginBannerFragment(), "banner")
                        .commitAllowingStateLoss()
            } else {
                startLogin()
            }
        }
    }

    fun startLogin() {
        supportFragmentManager.beginTransaction()
                .replace(R.id.loginContainer, LoginFragment(), "login")
                .commitAllowingStateLoss()
    }

    fun getLoginFragment(): LoginFragment? = supportFragmentManager.findFragmentByTag("login") as? LoginFragment

    fun isLoginFragmentReady(): Boolean = getLoginFragment()?.isPrivacyAgreed() == true

    /** Opens the code input page: inputType 0 binds a phone, 2 resets the password, others log in. */
    fun switchLoginPage(inputType: Int = 1, type: Int = 0) {
        getLoginFragment()?.showInput(inputType, type)
    }

    fun isOneKeyLoginAvailable(): Boolean = LiveDataRegistry.instance.getLiveData("jiguang")?.value == 2

    fun startLoginFlow() {
        // JVerification's one-key login is not available to the app.
        toast("一键登录不可用，请使用手机号登录")
    }

    /**
     * Signs in with the device's Huawei ID: an ID bound to an account logs in, an unbound one
     * first binds a phone number (the code page in binding mode, type 1).
     */
    fun launchHuaweiLogin() {
        HMSAgent.Hwid.signIn(true) { code, huaweiId ->
            if (code != 0 || huaweiId == null) {
                toast("华为帐号登录不可用，请使用手机号登录")
                return@signIn
            }
            showTaotaoLoading("正在登录", {
                try {
                    val result = LoginApiClient.api.loginHuawei(huaweiId.accessToken, huaweiId.accessToken).data
                    if (result != null && !result.hasPhoneNum) {
                        pendingUser = huaweiId.accessToken
                        getLoginFragment()?.showFragment("code", "type" to 1, push = true)
                    } else {
                        handleLoginResult(result)
                    }
                } catch (e: Throwable) {
                    toast(e.chinese("华为帐号登录失败，请重试"))
                }
            })
        }
    }

    fun openMainPage() {
        startRouteActivity("app/main")
        finish()
    }

    fun loadBannerImage(imageView: ImageView?) {
        val url = LoginApplication.control?.signPageBannerUrl
        imageView?.VISIBLE_OR_GONE(!url.isNullOrEmpty())
        imageView?.loadNormal(url)
    }

    fun loginVip(view: View?) {
        view?.VISIBLE_OR_GONE(LoginApplication.control?.isAudit == false)
    }

    fun setAgreementLinks(textView: TextView) {
        arrayOf("《用户协议》" to EventTracker.userProtocolUrlWithTime, "《隐私协议》" to EventTracker.privacyUrlWithTime,
                "《儿童隐私政策》" to EventTracker.kidsPrivacyUrl).forEach { (title, url) ->
            textView.append(SpannableString(title).apply {
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        openWebActivity(url, AppSession.isPad(), false)
                    }
                }, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            })
        }
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Keeps the session of a successful login and tells the opener; a new account first fills in
     * the child's profile. A null result (failed login) changes nothing.
     */
    fun handleLoginResult(result: LoginResult?) {
        if (result == null) return
        AppSession.setDrataviaId(result.putaoid.toString())
        AppSession.setToken(result.token)
        notifyListener(true, !result.exist)
        if (!result.exist) {
            startActivity(Intent(this, LoginInfoActivity::class.java).putExtra("step", 0))
        } else if (isBypass) {
            startRouteActivity("app/main")
        }
        finish()
    }

    private fun notifyListener(isLogin: Boolean, isNewUser: Boolean) {
        val l = listener
        listener = null
        l?.onStateChanged(isLogin, isNewUser)
    }

    override fun onBackPressed() {
        if (getLoginFragment()?.tryPopBackStack() != false) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Left without logging in.
        if (isFinishing) {
            notifyListener(false, false)
        }
    }
}
