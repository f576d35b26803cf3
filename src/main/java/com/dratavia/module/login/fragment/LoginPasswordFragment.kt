/*
 * Runs the password login screen, where the user enters a phone number and a password. The screen
 * shares its LoginViewModel with the hosting activity. Each edit to either field calls
 * updateLoginState, which posts a two-entry flag array. An observer enables the login button only
 * when both flags are true. The country LiveData carries the phone number between this screen and
 * the code and country screens: edits are written into it before switching, and its observer fills
 * the phone field back in. Login and SMS requests run inside the parent activity's loading
 * wrapper.
 */
package com.dratavia.module.login.fragment

import android.os.Bundle
import com.dratavia.module.basic.BasicMarker
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.touchWide
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.setTextSelection
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.closeInputBoard
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.basic.view.SelectedImageView
import com.dratavia.module.login.LoginViewModel
import com.dratavia.module.login.R
import com.dratavia.module.login.matchesCountry

class LoginPasswordFragment : LoginBaseFragment(), Dismissible {
    /**
     * The view model is scoped to the activity, so every fragment of the same activity gets this
     * same LoginViewModel instance and its LiveData.
     */
    override fun createViewModel(): BaseViewModel = getLoginViewModel()

    fun getLoginViewModel(): LoginViewModel {
        return ViewModelProvider(requireActivity()).get(LoginViewModel::class.java)
    }

    override fun initView() {

        val context = context
        val loginEye = requireView().findViewById<CheckBox>(R.id.loginEye)
        // This enlarges the eye toggle's tap area by the pt_7 dimension, or by 10 when the
        // fragment has no context.
        loginEye.touchWide(if (context != null) context!!.dimenInt(R.dimen.pt_7) else 10)
        // The clear icon only empties the phone field; the phone watcher below hides the icon
        // again once the field is empty.
        requireView().findViewById<ImageView>(R.id.loginPwClear).setOnClickListener({
            requireView().findViewById<EditText>(R.id.loginPwPhone).text.clear()
        })
        requireView().findViewById<EditText>(R.id.loginPw).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // The placeholder hint shows only while the password is empty.
                requireView().findViewById<TextView>(R.id.loginPwHint).VISIBLE_OR_GONE(p0 == null || p0.length == 0)
                updateLoginState(true)
                // This marks the password as valid at six or more characters, so "abcde" leaves it
                // unselected and "abcdef" selects it.
                requireView().findViewById<SelectedImageView>(R.id.imageView3).setSelected(isPasswordValid(p0?.toString() ?: ""))
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        // When checked, the password is shown in plain text; when unchecked, it is masked again.
        requireView().findViewById<CheckBox>(R.id.loginEye).setOnCheckedChangeListener({ buttonView, isChecked ->
            requireView().findViewById<EditText>(R.id.loginPw).transformationMethod = if (isChecked) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            // After the display mode changes, the cursor is moved to the end of the password.
            requireView().findViewById<EditText>(R.id.loginPw).setSelection(requireView().findViewById<EditText>(R.id.loginPw).text!!.length)
        })

        requireView().findViewById<EditText>(R.id.loginPwPhone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                requireView().findViewById<TextView>(R.id.loginPwPhoneHint).VISIBLE_OR_GONE(p0 == null || p0.isEmpty())
                requireView().findViewById<ImageView>(R.id.loginPwClear).VISIBLE_OR_GONE(!(p0 == null || p0.isEmpty()))
                updateLoginState(true)
                // The phone counts as valid only if the current country's matchesCountry accepts
                // it; with no country set yet, the icon stays unselected.
                requireView().findViewById<SelectedImageView>(R.id.imageView2).setSelected((viewModel as LoginViewModel).country.value?.matchesCountry(p0.toString()) ?: false)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })

        (viewModel as LoginViewModel).country.observe(this, Observer {
            // When the shared country changes, its stored phone is written back into the field and
            // its code is shown as "+code".
            requireView().findViewById<EditText>(R.id.loginPwPhone).setTextSelection(it.phone)
            requireView().findViewById<TextView>(R.id.loginPwCountry).setText("+" + it.code)

        })

        // A non-empty phone is copied into the shared country object before switching, so the code
        // screen can read it from the same LiveData. If no country is set, null is posted.
        requireView().findViewById<TextView>(R.id.loginPwToCode).onClick {
            if (requireView().findViewById<EditText>(R.id.loginPwPhone).text.isNotEmpty()) {
                (viewModel as LoginViewModel).country.postValue((viewModel as LoginViewModel).country.value?.apply { phone = requireView().findViewById<EditText>(R.id.loginPwPhone).text.toString() })
            }
            BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone", "login_psd_verification" to "login_psd_verification")
            parentActivity?.getLoginFragment()?.showFragment("code")
        }

        (viewModel as LoginViewModel).flagArray.observe(this, Observer {
            // The flags come from updateLoginState in the order phone then password, so the button
            // is enabled only when both are valid.
            requireView().findViewById<RoundTextView>(R.id.loginPwBtn).isEnabled = it.all { item -> item }
        })

        requireView().findViewById<RoundTextView>(R.id.loginPwBtn).onClick {
            parentActivity?.run {
                // Login proceeds only when the parent activity reports that its login fragment is
                // ready. The keyboard is closed before the loading wrapper starts.
                if (isLoginFragmentReady()) {
                    BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone", "login_psd_btn" to "login_psd_btn")
                    parentActivity?.closeInputBoard()
                    parentActivity?.run {
                        showTaotaoLoading("正在登录", {
                            parentActivity?.run {
                                // The current texts of the phone and password fields are sent to
                                // loginByPassword, and the result is passed to handleLoginResult.
                                handleLoginResult(viewModel.loginByPassword(requireView().findViewById<EditText>(R.id.loginPwPhone).text.toString(), requireView().findViewById<EditText>(R.id.loginPw).text.toString()))
                            }
                        })
                    }
                }
            }

        }


        requireView().findViewById<View>(R.id.loginPwForgot).onClick {
            BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone", "find_phone_code" to "find_phone_code")
            parentActivity?.run {
                showTaotaoLoading("正在获取验证码", {
                    // The input screen switches to step 2 only if sending the SMS code for the
                    // entered phone succeeds.
                    if (viewModel.sendMessageCode(requireView().findViewById<EditText>(R.id.loginPwPhone).text.toString())) {
                        parentActivity?.getLoginFragment()?.showInput(2)
                    }
                })
            }
        }
        requireView().findViewById<TextView>(R.id.loginPwCountry).onClick {
            BaseApplication.context.sendMTAEvent(if (AppSession.isPad()) "login_pad" else "login_phone", "login_psd_country" to "login_psd_country")
            // Tapping the country label opens the country picker, which updates the shared country
            // LiveData.
            parentActivity?.getLoginFragment()?.showFragment("country")
        }
        // The phone field takes focus first when the view is set up.
        requireView().findViewById<EditText>(R.id.loginPwPhone).requestFocus()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Once the activity exists, the parent loads the banner image and the VIP slogan into this
        // layout.
        parentActivity?.loadBannerImage(requireView().findViewById<ImageView>(R.id.loginPwAd))
        parentActivity?.loginVip(requireView().findViewById<View>(R.id.loginPwVipSlogn))
    }

    override fun getLayoutId(): Int = R.layout.login_fragment_password

    // A password needs at least six characters.
    private fun isPasswordValid(password: String): Boolean {
        return password.length > 5
    }

    // Posts the phone and password validity flags that enable the login button.
    fun updateLoginState(isPw: Boolean) {
        (viewModel as LoginViewModel).flagArray.postValue((viewModel as LoginViewModel).run {
            // The array is rebuilt from both fields on every call, so an edit to one field also
            // re-checks the other. postValue delivers the result to the button observer on the
            // main thread.
            arrayOf((viewModel as LoginViewModel).country.value?.matchesCountry(requireView().findViewById<EditText>(R.id.loginPwPhone).text.toString()) ?: false, isPasswordValid(requireView().findViewById<EditText>(R.id.loginPw).text.toString()))
        })
    }

    /**
     * This screen always allows dismissal.
     */
    override fun isDismissible(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    init {
        pageTag = "password"
    }
}
