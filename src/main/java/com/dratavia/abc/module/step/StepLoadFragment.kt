/*
 * Presents the same loading screen as a fragment, showing the Lottie asset named by the "jsonName"
 * argument (falling back to "look") and a progress bar the 8-second animator fills toward 980,
 * with the pop animation following it. The animator is started in onActivityCreated and cancelled
 * when the view is destroyed. The back image, shown once the animator ends, finishes the host
 * activity. Unlike StepLoadActivity, it listens for no broadcasts and does not finish itself on
 * pause.
 */
package com.dratavia.abc.module.step

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.annotation.BindPath
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.VISIBLE

@BindPath(name = "step/load")
class StepLoadFragment : Fragment(R.layout.step_activity_load),
    ValueAnimator.AnimatorUpdateListener {
    private val animator = ValueAnimator.ofInt(0, 980)
    private val progressWidth = BaseApplication.context.dimenInt(if (AppSession.isPad()) R.dimen.pt_600 else R.dimen.pt_400)
    private val bottomMargin = BaseApplication.context.dimenInt(if (AppSession.isPad()) R.dimen.pt_15 else R.dimen.pt_5)

    /**
     * Runs at construction, before any view exists, which is why the callbacks reach views only
     * through the nullable view property.
     */
    init {
        animator.duration = 8000
        animator.addUpdateListener(this@StepLoadFragment)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                view?.findViewById<ImageView>(R.id.stepLoadBack)?.VISIBLE()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<LottieAnimationView>(R.id.stepLoadLottie)
            .setAnimation("step_load/${arguments?.getString("jsonName") ?: "look"}.json")
        animator.start()
        requireView().findViewById<ImageView>(R.id.stepLoadBack).setOnClickListener {
            // Finishes the whole host activity, without the close broadcast StepLoadActivity
            // sends.
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops frame callbacks once the view is gone; the update code also tolerates a null view
        // in between.
        animator.cancel()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        view?.findViewById<ProgressBar>(R.id.stepLoadProgressBar)?.apply {
            progress = animation.animatedValue as Int
        }
        view?.findViewById<LottieAnimationView>(R.id.stepLoadPop)?.apply {
            val params: ConstraintLayout.LayoutParams = requireView().findViewById<LottieAnimationView>(R.id.stepLoadPop).layoutParams as ConstraintLayout.LayoutParams
            // Same margin rule as the activity, progressWidth × (1 − progress / 1000); for example
            // 400 × 0.02 = 8 at the final 980.
            params.setMargins(0, 0, (progressWidth * (1 - requireView().findViewById<ProgressBar>(R.id.stepLoadProgressBar).progress / 1000f)).toInt(), bottomMargin)
            layoutParams = params
        }
    }
}
