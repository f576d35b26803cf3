/*
 * Shows a full-screen loading state: a Lottie animation picked by the "jsonName" extra, a progress
 * bar that an 8-second animator fills toward 980, and a second "pop" animation whose margin is
 * recomputed each frame to follow the bar. The screen finishes when the load-success broadcast
 * arrives, when it is paused, or when the back image is tapped; that image is made visible only
 * when the animator ends, and tapping it also broadcasts a close action. The system back action is
 * ignored.
 */
package com.dratavia.abc.module.step

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.VISIBLE

class StepLoadActivity : BaseActivity<BaseViewModel>(), ValueAnimator.AnimatorUpdateListener {
    private val progressWidth = BaseApplication.context.dimenInt(if (AppSession.isPad()) R.dimen.pt_600 else R.dimen.pt_400)
    private val bottomMargin = BaseApplication.context.dimenInt(if (AppSession.isPad()) R.dimen.pt_15 else R.dimen.pt_5)
    /**
     * Counts 0 to 980 over 8000 ms; each frame calls onAnimationUpdate, and on ending, which
     * Android also reports after a cancel, the back image is made visible.
     */
    private val animator = ValueAnimator.ofInt(0, 980).apply {
        duration = 8000
        addUpdateListener(this@StepLoadActivity)
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // The safe call covers the view no longer being found when the end callback fires.
                findViewById<ImageView>(R.id.stepLoadBack)?.VISIBLE()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    override fun isLightStatusBar(): Boolean {
        return true
    }

    override fun isPortrait(): Boolean? {
        return null
    }

    override fun initView() {
        // The extra names an asset under step_load/; unlike StepLoadFragment, no default name is
        // applied when the extra is absent.
        findViewById<LottieAnimationView>(R.id.stepLoadLottie).setAnimation("step_load/${intent.getStringExtra("jsonName")}.json")
        animator.start()
        findViewById<ImageView>(R.id.stepLoadBack).setOnClickListener {
            // Broadcasts the close action locally before finishing, so any receiver registered for
            // it can react.
            this.sendLocalBroadcast("com.dratavia.module.basic.activity.close")
            finish()
        }
    }

    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.step_activity_load
    }

    override fun getReceiverActions(): Array<String>? {
        return arrayOf("com.dratavia.module.basic.load.success")
    }

    override fun onReceiveIntent(intent: Intent?) {
        // The isFinishing check avoids finishing again when the broadcast arrives after a pause or
        // a back tap has already finished the screen.
        if (intent?.action == "com.dratavia.module.basic.load.success" && !isFinishing) {
            animator.cancel()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops frame callbacks so they do not keep running against a destroyed activity.
        animator.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Any pause, such as moving to the background, finishes the screen rather than leaving it
        // in the back stack.
        finish()
    }

    /**
     * Left empty without calling super, so system back does nothing; only the back image, a
     * success broadcast or a pause closes the screen.
     */
    override fun onBackPressed() {
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        findViewById<ProgressBar>(R.id.stepLoadProgressBar)?.apply {
            progress = animation.animatedValue as Int
        }
        findViewById<LottieAnimationView>(R.id.stepLoadPop)?.apply {
            val params: ConstraintLayout.LayoutParams = findViewById<LottieAnimationView>(R.id.stepLoadPop).layoutParams as ConstraintLayout.LayoutParams
            // The right margin shrinks as progress grows, sliding the pop toward the bar's end:
            // with progressWidth 400, progress 500 gives 400 × (1 − 0.5) = 200, and the final 980
            // gives 400 × 0.02 = 8.
            params.setMargins(0, 0, (progressWidth * (1 - this@StepLoadActivity.findViewById<ProgressBar>(R.id.stepLoadProgressBar).progress / 1000f)).toInt(), bottomMargin)
            layoutParams = params
        }
    }
}
