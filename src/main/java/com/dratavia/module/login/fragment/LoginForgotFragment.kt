/*
 * Lets the user set a new password by entering it twice and saving. Each field's TextWatcher marks
 * its own indicator image as selected once that field has at least six characters. It then enables
 * the save button only if the other field's indicator is also selected, so the two image views
 * hold the shared "long enough" state. On save, the fields must match and pass isPasswordValid
 * before an event is logged and LoginViewModel.sendRegisterCode runs under a loading indicator
 * with the "code" argument. Only when that call succeeds does the parent switch to the "password"
 * fragment and show a toast.
 */
package com.dratavia.module.login.fragment

import android.text.Editable
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import androidx.lifecycle.ViewModelProvider
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.login.LoginViewModel
import com.dratavia.module.login.R
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.login_fragment_forgot.*

class LoginForgotFragment : LoginBaseFragment(), Dismissible {

    override fun getLayoutId() = R.layout.login_fragment_forgot

    override fun isCancelable() = false

    override fun createViewModel(): LoginViewModel =
        ViewModelProvider(requireActivity()).get(LoginViewModel::class.java)

    override fun initView() {
        // While the first field has focus, loginSetpwBrv1 is disabled, and it is re-enabled when
        // focus leaves.
        loginPw.setOnFocusChangeListener { _, hasFocus ->
            loginSetpwBrv1.isEnabled = !hasFocus
        }
        loginPw.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // "> 5" means six or more characters; "abc12" (5) leaves the button off, and
                // "abc123" (6) counts.
                val ok1 = (editable?.length ?: 0) > 5
                imageView3.isSelected = ok1
                // The other field's indicator is read here, so typing in either field can turn the
                // button on or off.
                loginSetPwBtn.isEnabled =
                        ok1 && imageView4.isSelected
                // The hint is visible only while this field is empty.
                loginSetpwHint.VISIBLE_OR_GONE(editable.isNullOrEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        loginPw2.setOnFocusChangeListener { _, hasFocus ->
            loginSetpwBrv2.isEnabled = !hasFocus
        }
        loginPw2.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val ok2 = (editable?.length ?: 0) > 5
                imageView4.isSelected = ok2
                loginSetPwBtn.isEnabled =
                        ok2 && imageView3.isSelected
                loginSetpwHint2.VISIBLE_OR_GONE(editable.isNullOrEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Checked shows the password as plain text and unchecked masks it; afterwards the cursor
        // is put back at the end of the text.
        loginEye1.setOnCheckedChangeListener { _, isChecked ->
            loginPw.transformationMethod = if (isChecked) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            loginPw.setSelection(loginPw.text.length)
        }
        loginEye2.setOnCheckedChangeListener { _, isChecked ->
            loginPw2.transformationMethod = if (isChecked) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            loginPw2.setSelection(loginPw2.text.length)
        }

        loginSetPwBtn.onClick {
            // The match check comes first, so a mismatch shows its toast without running the
            // pattern check.
            if (loginPw.text.toString() != loginPw2.text.toString()) {
                toast("两次密码输入不一致")
                return@onClick
            }
            // Both fields are equal here, so only the first one is validated; "abcdef" fails for
            // lacking a digit.
            if (!isPasswordValid(loginPw.text.toString())) {
                toast("密码未同时包含数字和字母")
                return@onClick
            }

            // The event category depends on whether the session reports a pad or a phone.
            BaseApplication.context.sendMTAEvent(if(AppSession.isPad()) "login_pad" else "login_phone", "find_setpsd_save" to "find_setpsd_save")
            parentActivity?.let {
                it.showTaotaoLoading("正在设置密码", {
                    // A missing "code" argument is sent as an empty string; on a false result
                    // nothing navigates and the form stays filled.
                    if ((viewModel as LoginViewModel).sendRegisterCode(loginPw.text.toString(), arguments?.getString("code") ?: "")) {
                        parentActivity?.run {
                            getLoginFragment()?.showFragment("password")
                        }
                        toast("设置成功，请使用新密码登录")
                    }
                })
            }
        }

        // Focus starts in the first password field when the view opens.
        loginPw.requestFocus()
    }

    // at least 6 characters containing both a digit and a letter
    private fun isPasswordValid(password: String): Boolean {
        // Two lookaheads require a digit and a letter anywhere, and ".{6,}" requires six
        // characters of any kind; "a1b2c3" and "abc 12" pass, "123456" fails.
        return Pattern.matches("^(?=.*[0-9])(?=.*[a-zA-Z])(.{6,})$", password)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
