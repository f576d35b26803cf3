/*
 * Hosts a two-step sign-up flow in R.id.container: BirthdayFragment is step 0 and NameFragment is
 * step 1. The fragments write gender, birthday and name into the public fields here. The intent
 * extras "step", "onlyOne" and "resultOk" choose the first fragment, hide the step indicator and
 * decide how sign-up ends. Every step change goes through updateStepUi, which refreshes the back
 * button, the intro text and the step highlight, and on pads also the Lottie animation.
 */
package com.dratavia.abc.nlogin.info

import android.content.Intent
import android.graphics.Color

import androidx.constraintlayout.widget.ConstraintLayout

import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.core.AppSession
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.textColor
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.module.basic.application.BaseApplication

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_login_info.*

class LoginInfoActivity : BaseActivity<PlaybackCallback>() {
    var gender = 0 // 0: boy, 1: girl
    // Matches the initial date of BirthdayFragment's picker, so it is correct even if the user
    // never scrolls.
    var birthday = "2015-03-01"
    var isBoy = false
        private set
    var onlyOne = false
        private set
    var name = "";
    override fun createPresenter(): PlaybackCallback? = null

    override fun loadData() {
    }

    override fun getStatusBarStyle(): Int {
        return if(AppSession.isPad()) 4 else 1
    }

    override fun initViews() {
        val step = intent.getIntExtra("step",0)
        onlyOne = intent.getBooleanExtra("onlyOne",false)
        isBoy = intent.getBooleanExtra("isBoy",false)
        if(onlyOne) stepGroup?.gone() else stepGroup?.visible()
        // Any step value other than 0 opens the name step directly.
        if(step == 0) switchToFragment(BirthdayFragment::class.java.simpleName) else switchToFragment(NameFragment::class.java.simpleName)
        back.clicks().throttleFirst(1,TimeUnit.SECONDS).subscribe {
            onBackPressed()
        }.addTo(disposables)
    }

    private fun updateBackButton(show: Boolean) {
        if(show) back?.visible() else back?.invisible()
    }

    private fun updateIntroduce(step:Int) {
        if(step == 0) {
            introduce.text = if(AppSession.isPad())resources.getString(R.string.login_gender_pad) else resources.getString(R.string.login_gender)
        } else {
            introduce.text = if(AppSession.isPad()) resources.getString(R.string.login_name_pad) else resources.getString(R.string.login_name)
        }
    }

    fun finishSignUp() {
        if (intent.getBooleanExtra("resultOk",false)) {
            intent.putExtra("name",name)
            // -1 is Activity.RESULT_OK. The caller gets the entered name back in this same intent.
            setResult(-1,intent)
        } else {
            startActivity(Intent(this@LoginInfoActivity,MainActivity::class.java))
        }
        AppSession.setExistFlag(if(onlyOne) 0 else 1)
        finish()
    }

    fun switchToFragment(tag:String) {
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        // A new fragment is added together with its own back stack entry, so each visited step
        // adds exactly one entry.
        if(fragment == null) {
            var targetFragment = if(tag == BirthdayFragment::class.java.simpleName) {
                BaseApplication.context.sendMTAEvent("sign_up_birthday_enter")
                BirthdayFragment()
            } else {
                BaseApplication.context.sendMTAEvent("sign_up_nickname_enter")
                NameFragment()
            }
            supportFragmentManager.beginTransaction().add(R.id.container,targetFragment,tag)
               .addToBackStack(null).commitAllowingStateLoss()
        } else {
            // For an existing fragment, pops the entries above it. For example, with [Birthday,
            // Name] and target Birthday: targetIndex is 0 and count is 2, so only i = 1 pops,
            // once.
            val targetIndex = supportFragmentManager.fragments.indexOf(fragment)
            val count = supportFragmentManager.backStackEntryCount
            for(i in 0 until count) {
                if(i > targetIndex) {
                    supportFragmentManager.popBackStack()
                }
            }
        }
        updateStepUi(if(tag == BirthdayFragment::class.java.simpleName) 0 else 1)
    }

    override fun onBackPressed() {
        // Popping the last entry would leave the container empty, so the activity closes instead.
        if(supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            // With two entries on the stack, going back lands on the birthday step, so the UI is
            // reset to step 0 before super pops.
            updateStepUi(0)
            super.onBackPressed()
        }
    }

    private fun updateStepUi(step:Int) {
        // Back is shown only on the name step; invisible (not gone) keeps the layout from
        // shifting.
        updateBackButton(step == 1)
        updateIntroduce(step)
        updateStepIndicator(step)
        if(AppSession.isPad()) {
            updateLottieAnimation(step)
        }
    }

    private fun updateLottieAnimation(step:Int) {
        var params = lottieView.layoutParams as ConstraintLayout.LayoutParams
        if(step == 1) {
            // On the name step the animation is mirrored horizontally and moved to a larger start
            // margin.
            lottieView?.scaleX = -1F
            lottieView?.scaleY = 1F
            params.marginStart = this.dimenInt(R.dimen.pt_470)
        } else {
            lottieView?.scaleX = 1F
            lottieView?.scaleY = 1F
            params.marginStart = this.dimenInt(R.dimen.pt_125)
        }
        lottieView.layoutParams = params
        // Playback starts only when not already running, so switching steps does not restart it.
        if(!lottieView?.isAnimating()!!) lottieView.playAnimation()
    }

    private fun updateStepIndicator(step:Int) {
        // Constraining all four sides of the highlight to the target step view centers the
        // highlight on it.
        val target = if(step == 0) step1 else step2
        val params = stepLight.layoutParams as ConstraintLayout.LayoutParams
        params.startToStart = target.id
        params.endToEnd = target.id
        params.topToTop = target.id
        params.bottomToBottom = target.id
        stepLight.layoutParams = params

        // Only step2 changes appearance: white text on the unfinished background for step 0,
        // colored text on a white dot once step 1 is reached.
        step2.background = if(step == 0) {
            step2.textColor(R.color.white)
            resources.getDrawable(R.drawable.login_info_step_unfinish)
        } else {
            step2.setTextColor(if(!AppSession.isPad()) Color.parseColor("#46C864") else Color.parseColor("#46C8FF"))
            resources.getDrawable(R.drawable.white_dot)
        }
    }
}
