/*
 * Hosts the login screen as a container whose child fragment manager stacks the code, password,
 * input-code, country and reset steps inside loginFragmentLayout. initView wires the privacy
 * checkbox, the one-key and Huawei buttons, and the skip and back buttons, then commits a first
 * step chosen from the session's password setting. A back-stack listener asks the topmost child,
 * through ILoginFragment, whether the privacy group should be shown. showFragment and its wrappers
 * move between steps, and tryPopBackStack tells the caller whether back must be handled outside
 * the stack. On pads, a global layout listener lifts the step container above the keyboard and
 * animates the cloud views.
 */
package com.dratavia.module.login.fragment

import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.ViewModelProvider
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.touchWide
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.statusView
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.closeInputBoard
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.LoginViewModel
import com.dratavia.module.login.R
import kotlinx.android.synthetic.main.login_activity_normal.*
import kotlinx.coroutines.launch

class LoginFragment : BaseFragment<LoginActivity, BaseViewModel>(),
        ViewTreeObserver.OnGlobalLayoutListener, ILoginFragment {

    /**
     * ViewModelProvider scoped to this fragment returns the same stored instance on every read, so
     * the getter does not build a fresh model each time.
     */
    val loginViewModel: LoginViewModel
        get() = ViewModelProvider(this).get(LoginViewModel::class.java)

    override fun createViewModel(): BaseViewModel {
        return loginViewModel
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_normal
    }

    override fun initView() {
        BaseApplication.context.sendMTAEvent("sign_up_other_enter")
        context?.let { it.statusView(statusView) }
        // isSelected is the agreement state that isPrivacyAgreed reads, and it starts out agreed.
        loginCheckbox.isSelected = true
        loginCheckbox.setOnClickListener {
            it.isSelected = !it.isSelected
            // Only selecting hides the tip; deselecting leaves it hidden until isPrivacyAgreed
            // shows it.
            if (it.isSelected) {
                loginPrivacyTip.GONE()
            }
        }
        loginPrivacy.append("同意")
        parentActivity?.setAgreementLinks(loginPrivacy)
        // A null parentActivity counts as one-key login being unavailable.
        loginOauth?.VISIBLE_OR_GONE(parentActivity?.isOneKeyLoginAvailable() == true)
        childFragmentManager.addOnBackStackChangedListener {
            val fragments = childFragmentManager.fragments
            // The list is empty once every child is removed, so there is no topmost step to ask.
            if (fragments.isEmpty()) {
                return@addOnBackStackChangedListener
            }
            // The cast requires every child to implement ILoginFragment, or it throws
            // ClassCastException.
            val exception = (fragments.last() as ILoginFragment).isPrivacyGroupVisible()
            loginPrivacyGroup.VISIBLE_OR_GONE(exception)
            // The tip is hidden with the group so it cannot remain on a step that hides the
            // agreement.
            if (!exception) {
                loginPrivacyTip.GONE()
            }
            loginOauth?.VISIBLE_OR_GONE(parentActivity?.isOneKeyLoginAvailable() == true && exception)
        }
        loginOauth?.onClick {
            parentActivity?.startLoginFlow()
        }
        loginHuawei?.onClick {
            // Only the Huawei entry is gated on agreement; a refusal shows the tip instead of
            // launching.
            if (isPrivacyAgreed()) {
                parentActivity?.launchHuaweiLogin()
            }
        }
        loginJump.VISIBLE_OR_GONE(LoginActivity.isBypass)
        loginJump.setOnClickListener {
            parentActivity?.openMainPage()
        }
        // Falls back to 10 when there is no context to resolve the dimension.
        loginBack.touchWide(context?.dimenInt(R.dimen.pt_8) ?: 10)
        loginBack.setOnClickListener {
            parentActivity?.onBackPressed()
        }
        // Password login starts on the password step; otherwise the code step gets the "type"
        // argument.
        val firstFragment = when (AppSession.isLoginPassword()) {
            true -> LoginPasswordFragment()
            else -> LoginCodeFragment().withArgs("type" to LoginActivity.loginType)
        }
        // The first step is added with a back-stack entry, so afterwards exactly one child exists.
        childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.no_anim, R.anim.push_out_top, R.anim.push_in_top, R.anim.push_out_bottom)
                .add(R.id.loginFragmentLayout, firstFragment, firstFragment.pageTag)
                .addToBackStack(null)
                .commitAllowingStateLoss()

        // The layout listener is registered only on pads.
        if (AppSession.isPad()) {
            parentActivity?.window?.decorView?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removal runs on every device, including those where the listener was never added.
        parentActivity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }

    override fun isPrivacyGroupVisible(): Boolean {
        return false
    }

    fun showInput(inputType: Int, type: Int = 0) {
        showFragment("input", "inputType" to inputType, "type" to type)
    }

    /**
     * Returns true when the caller must handle back: one child or none, or any throw. With two
     * children it pops the top and returns false.
     */
    fun tryPopBackStack(): Boolean {
        val need = try {
            if (childFragmentManager.fragments.size > 1) {
                childFragmentManager.popBackStack()
                false
            } else {
                true
            }
        } catch (e: Throwable) {
            true
        }
        return need
    }

    fun showPassword() {
        showFragment("password")
    }

    fun isPrivacyAgreed(): Boolean {
        if (!loginCheckbox.isSelected) {
            activity?.closeInputBoard()
            loginPrivacyTip.VISIBLE()
        }
        return loginCheckbox.isSelected
    }

    fun showResetWithCode(result: String) {
        // Pops the step above before pushing the reset step with the received code.
        childFragmentManager.popBackStack()
        showFragment("reset", "code" to result)
    }

    /**
     * For a tag already present with push false, pops every child above it: four children with the
     * match at position 1 give index 2 and total 2, leaving the match on top. Otherwise it builds
     * a new step for the tag, and unknown tags get the code step.
     */
    fun showFragment(tag: String, vararg params: kotlin.Pair<String, Any>, push: Boolean = false) {
        val findFragment = childFragmentManager.findFragmentByTag(tag)
        if (findFragment != null && !push) {
            // Pop every fragment stacked above the one already shown under this tag
            val fromTo = childFragmentManager.fragments.size
            val index = childFragmentManager.fragments.indexOf(findFragment) + 1
            val total = fromTo - index
            launch {
                // Each popBackStack call queues one pop, so total calls remove total entries.
                for (i in 0 until total) {
                    childFragmentManager.popBackStack()
                }
            }
        } else {
            val transaction = childFragmentManager.beginTransaction()
            if (AppSession.isPad()) {
                // The slide-in animations are set only on pads.
                transaction.setCustomAnimations(R.anim.push_in_bottom, R.anim.push_out_top, R.anim.push_in_top, R.anim.push_out_bottom)
            }
            val fragment = when (tag) {
                "input" -> LoginInputCodeFragment().withArgsArray(params)
                "country" -> LoginCountryFragment()
                "password" -> LoginPasswordFragment()
                "reset" -> LoginForgotFragment().withArgsArray(params)
                else -> LoginCodeFragment().withArgsArray(params)
            }
            transaction.add(R.id.loginFragmentLayout, fragment, tag)
            // When no child exists yet, the new step becomes the root without a back-stack entry.
            if (childFragmentManager.fragments.isNotEmpty()) {
                transaction.addToBackStack(null)
            }
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Holds the previous visible frame between callbacks; its bottom starts at 0.
     */
    private val windowRect = Rect()
    override fun onGlobalLayout() {
        val previousBottom = windowRect.bottom
        parentActivity?.window?.decorView?.getWindowVisibleDisplayFrame(windowRect)
        // Nothing to do while the bottom of the visible frame has not moved
        if (previousBottom == windowRect.bottom) {
            return
        }
        val screenHeight = resources.displayMetrics.heightPixels
        // For example, a 2000 px screen with a visible bottom of 1300 gives 700; that exceeds 200,
        // so the container gets a 700 px bottom margin and the clouds move out.
        val height = screenHeight - (windowRect.bottom)
        loginFragmentLayout.updateLayoutParams<ConstraintLayout.LayoutParams> {
            if (height > 200) {
                setMargins(0, 0, 0, height)
                updateCloudPositions(false)
            } else {
                setMargins(0, 0, 0, 0)
                updateCloudPositions(true)
            }
        }
    }

    /**
     * reverse true plays each cloud from its offset back to 0; false moves it out to the offset.
     */
    private fun updateCloudPositions(reverse: Boolean) {
        animateTranslationX(loginCloudEnglish, -(context?.dimen(R.dimen.pt_219) ?: 0f), reverse)
        animateTranslationX(loginCloud1, -(context?.dimen(R.dimen.pt_135) ?: 0f), reverse)
        animateTranslationX(loginCloud3, context?.dimen(R.dimen.pt_193) ?: 0f, reverse)
    }

    private fun animateTranslationX(view: View?, targetX: Float, reverse: Boolean) {
        view?.let {
            // A new animator runs from 0 to targetX each time; reverse() plays that range from
            // targetX to 0.
            val animator = ObjectAnimator.ofFloat(it, "translationX", 0f, targetX)
            animator.duration = 500
            if (reverse) {
                animator.reverse()
            } else {
                animator.start()
            }
        }
    }

}
