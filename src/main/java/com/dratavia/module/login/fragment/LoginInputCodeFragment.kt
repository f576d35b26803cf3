/*
 * Drives the verification-code step of the login flow. The "inputType" argument picks the screen
 * title and which of three LoginViewModel calls checks the entered code. A 60-second countdown
 * locks the resend button, and the button can send a new code. When the code entry view reports a
 * complete code, the fragment runs the matching call under a loading overlay. It then hands a
 * successful result to the parent activity or resets the entry. The view model comes from the
 * activity's ViewModelProvider, so state such as the observed country is shared with other
 * fragments of the same activity.
 */
package com.dratavia.module.login.fragment

import android.annotation.SuppressLint
import com.dratavia.module.basic.BasicMarker
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.LoginViewModel
import com.dratavia.module.login.R
import kotlinx.android.synthetic.main.login_fragment_code_input.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 验证码输入fragment
 */
class LoginInputCodeFragment : LoginBaseFragment(), Dismissible {
    /**
     * Each read goes to the activity-scoped ViewModelProvider, which returns the same
     * LoginViewModel instance for as long as the activity lives.
     */
    val loginViewModel: LoginViewModel
        get() = ViewModelProvider(requireActivity()).get(LoginViewModel::class.java)

    override fun createViewModel(): BaseViewModel {
        return loginViewModel
    }

    override fun getLayoutId(): Int {
        return R.layout.login_fragment_code_input
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        /** 输入的验证码类型，0为绑定手机号，2为忘记密码，其余为验证码登录 */
        val inputType = arguments?.getInt("inputType", -1) ?: -1
        // The "type" value is only forwarded to loginBySms in the bind-phone case; when arguments
        // are missing it is 0.
        val type = arguments?.getInt("type", 0) ?: 0
        // For example, a missing "inputType" gives -1, which falls to the else branch and shows
        // the code-login title.
        val title = when (inputType) {
            /** 绑定手机验证码 */
            0 -> "绑定手机号码"
            /** 忘记密码，输入验证码 */
            2 -> "忘记密码"
            /** 验证码登录，输入验证码 */
            else -> "输入验证码登录"
        }
        loginInputTitle.text = title

        (viewModel as LoginViewModel).country.observe(this, Observer {
            loginInputDes.text = "验证码已发送至+${it.code} ${it.phone}，"
        })

        // The resend button is locked for 60 seconds as soon as the view is built.
        startCountdown()
        loginInputRequest.setOnClickListener {
            if (inputType == 2) {
                BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone", "find_phone_code" to "find_phone_code")
            } else {
                BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone", "login_phone_code" to "login_phone_code")
            }
            // The countdown restarts only when sendMessageCode returns true; a thrown error is
            // shown as a toast instead.
            parentActivity?.showTaotaoLoading("正在获取验证码", {
                try {
                    if ((viewModel as LoginViewModel).sendMessageCode()) {
                        startCountdown()
                    }
                } catch (t: Throwable) {
                    toast(t.chinese())
                }
            })
        }

        // The listener receives the typed code and a completeness flag; nothing is sent until the
        // flag is true.
        loginInputResult.listener = { result, complete ->
            if (complete) {
                parentActivity?.showTaotaoLoading("正在登录", {
                    if (inputType == 0) {
                        // The pending user held by the parent activity is passed along with the
                        // code and the "type" argument.
                        val loginResult = (viewModel as LoginViewModel).loginBySms(
                                parentActivity?.pendingUser, result, type)
                        // A null result means the login did not succeed, so the entry view is
                        // reset and nothing reaches the activity.
                        if (loginResult == null) {
                            loginInputResult.reset()
                        } else {
                            BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone",
                                    "login_wechat_bind_sucess" to "login_wechat_bind_sucess")
                            parentActivity?.handleLoginResult(loginResult)
                        }
                    } else if (inputType == 2) {
                        if ((viewModel as LoginViewModel).verifyMessageCode(result)) {
                            BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone", "find_phone_cross" to "find_phone_cross")
                            // On success the verified code itself is handed to the reset-password
                            // step.
                            parentActivity?.getLoginFragment()?.showResetWithCode(result)
                        } else {
                            loginInputResult.reset()
                        }
                    } else {
                        val loginResult = (viewModel as LoginViewModel).loginByMessageCode(result)
                        if (loginResult == null) {
                            loginInputResult.reset()
                        } else {
                            BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone",
                                    "login_code_cross" to "login_code_cross")
                            parentActivity?.handleLoginResult(loginResult)
                        }
                    }
                })
            }
        }
    }

    override fun isSwipeBackEnabled(): Boolean = false

    private fun startCountdown() {
        // Each pass sets the label and then waits one second, so i=0 shows "60s" and i=59 shows
        // "1s". The button is re-enabled one second after that final label.
        launch {
            loginInputRequest.isEnabled = false
            for (i in 0 until 60) {
                loginInputRequest.text = "${60 - i}s后重新获取"
                delay(1000L)
            }
            loginInputRequest.apply {
                isEnabled = true
                text = "获取验证码"
            }
        }
    }
}
