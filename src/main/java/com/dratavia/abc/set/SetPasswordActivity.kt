/*
 * Lets a user with a session set a new password from an SMS code. The stored phone number is shown
 * in groups of four, and a code is requested for it. The code and the new password are then
 * submitted together. Submit is enabled by the combined text streams of both inputs, and a
 * successful code request starts a countdown that onDestroy cancels. Both server calls share one
 * result scheme, where status 499 signs out a logged-in user.
 */
package com.dratavia.abc.set

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.widget.textChanges
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.abc.extensions.closeInputBoard
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.chinese
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import kotlinx.android.synthetic.main.activity_set_password.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SetPasswordActivity : BaseActivity<BaseViewModel>() {
    private var countdownJob: Job? = null
    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_set_password
    }

    override fun isTransparentNav(): Boolean {
        return true
    }

    override fun initView() {
        // Runs only when a session user with a phone number exists; otherwise the phone field
        // keeps its layout content.
        AppSession.getUser()?.showPhoneNum ?.let {
            val builder = StringBuilder()
            it.trim().forEachIndexed { index, c ->
                builder.append(c)
                // A space follows every fourth character, so 13812345678 becomes 1381 2345 678;
                // the final trim drops the trailing space when the length is a multiple of four.
                if ((index + 1) % 4 == 0) {
                    builder.append(" ")
                }
            }
            setPasswordPhone.setText(builder.toString().trim())
        }

        setPasswordEye.onClick {
            // Selected shows the password as plain text, and unselected masks it again.
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                setPasswordNew.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                setPasswordNew.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Puts the cursor back at the end of the text after the transformation swap.
            setPasswordNew.setSelection(setPasswordNew.text.length)
        }

        setPasswordSubmit.onClick {
            closeInputBoard(window.decorView.windowToken)
            showTaotaoLoading("正在设置密码", {
                try {
                    // Falls back to an empty phone number and country code 86 when no session user
                    // exists.
                    val response = AppSettings.api.setPassword(AppSession.getUser()?.showPhoneNum?:"", AppSession.getUser()?.countryCode?:"86", setPasswordCode.text.toString(), setPasswordNew.text.toString())
                    if (response.code == 200) {
                        response.data
                        (this@SetPasswordActivity).toast("设置成功，请使用密码登录。")
                        // Marks the session as logged out with password login set, then opens
                        // MainActivity with where=login_password and closes this screen.
                        AppSession.setLogin(false)
                        AppSession.setLoginPassword(true)
                        val intent = Intent(this@SetPasswordActivity, MainActivity::class.java)
                        intent.putArgs(arrayOf("where" to "login_password"))
                        startActivity(intent)
                        finish()
                    } else if (response.code == 499) {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    } else {
                        // Any other status becomes a BasicException with the server message or a
                        // default text, so the catch below shows it as a toast.
                        throw BasicException(response.msg ?: "服务器异常")
                    }
                } catch (tr: Throwable) {
                    toast(tr.chinese())
                }
            })
        }
        // submit is enabled once the code has 4 characters and the password at least 6
        Observable.combineLatest(setPasswordCode.textChanges(), setPasswordNew.textChanges(), BiFunction<CharSequence, CharSequence, Boolean> { t1, t2 ->
            return@BiFunction t1.length == 4 && t2.length >= 6
        }).subscribe({
            setPasswordSubmit.isEnabled = it
        }, {
            it.printStackTrace()
        })

        setPasswordVer.setOnClickListener {
            showTaotaoLoading("正在获取验证码", {
                try {
                    val response = AppSettings.api.requestMessageCode(AppSession.getUser()?.showPhoneNum?:"", AppSession.getUser()?.countryCode?:"86")
                    if (response.code == 200) {
                        response.data
                        // The countdown starts only after the server accepts the request, so a
                        // failed request leaves the button usable.
                        startCountdown()
                    } else if (response.code == 499) {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    } else {
                        throw BasicException(response.msg ?: "服务器异常")
                    }
                } catch (tr: Throwable) {
                    tr.printStackTrace()
                    toast(tr.chinese())
                }
            })
        }
        setPasswordBack.setOnClickListener { finish() }
    }

    private fun startCountdown() {
        // Shows 60s down to 1s, one step per second, with the button disabled, then restores the
        // label and enables it; the job is kept so onDestroy can cancel it.
        countdownJob = MainScope().launch {
            setPasswordVer.isEnabled = false
            for (i in 0 until 60) {
                setPasswordVer.text = "${60-i}s"
                delay(1000)
            }
            setPasswordVer.isEnabled = true
            setPasswordVer.text = "获取验证码"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownJob?.cancel()
    }
}
