package com.dratavia.module.login.fragment

import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.login.LoginActivity

/**
 * Base of the pages LoginFragment stacks: they share the activity's LoginViewModel and show the
 * privacy group while they are login pages.
 */
abstract class LoginBaseFragment : BaseFragment<LoginActivity, BaseViewModel>(), ILoginFragment, Dismissible {

    open fun isLoginMode(): Boolean = true

    open fun isSwipeBackEnabled(): Boolean = true

    open fun isCancelable(): Boolean = true

    override fun isDismissible(): Boolean = isCancelable()

    override fun isPrivacyGroupVisible(): Boolean = isLoginMode()
}
