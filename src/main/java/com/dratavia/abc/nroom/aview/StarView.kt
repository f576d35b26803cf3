/*
 * Plays a full-size Lottie star animation inside this layout and, when it ends, either shrinks it
 * toward a target point or removes it, then calls finish. With feedback on, the layout gets a star
 * background and tapping the star plays a second feedback animation on top of it. Both animations
 * use one listener class: the instance holding a feedback view only removes that view when it
 * ends, while the instance without one handles the star's exit, clears the background and runs the
 * callback.
 */
package com.dratavia.abc.nroom.aview

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.airbnb.lottie.LottieAnimationView
import com.github.florent37.viewanimator.ViewAnimator
import com.dratavia.core.R

class StarView @JvmOverloads constructor(context: Context,
                                         attrs: AttributeSet? = null,
                                         defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * finish runs after the main star animation ends and its view is removed; a null rect skips
     * the fly-out step.
     */
    fun playAnimation(rect: Rect?, feedback : Boolean, finish: () -> Unit) {
        if (feedback) {
            setBackgroundResource(R.drawable.bg_star)
        }

        val animationView = LottieAnimationView(context)
        animationView.layoutParams =
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        animationView.setImageAssetsFolder("star/images")
        animationView.setAnimation("star/data.json")
        animationView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        if (feedback) {
            // Each tap adds a new feedback view; its listener disables the star when the feedback
            // starts, so the star takes no further taps.
            animationView.setOnClickListener {
                val feedbackView = LottieAnimationView(context)
                feedbackView.layoutParams =
                    LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                feedbackView.setImageAssetsFolder("star/images")
                feedbackView.setAnimation("star/star_feedback.json")
                feedbackView.scaleType = ImageView.ScaleType.CENTER_INSIDE

                feedbackView.addAnimatorListener(StarAnimatorListener(this, animationView, finish, rect, feedbackView))
                addView(feedbackView)
                feedbackView.playAnimation()
            }
        }

        animationView.addAnimatorListener(StarAnimatorListener(this, animationView, finish, rect, null))
        addView(animationView)
        animationView.playAnimation()
    }

    private class StarAnimatorListener(val parent : StarView,
                                       val animationView: LottieAnimationView,
                                       val finish: () -> Unit,
                                       private val target : Rect?,
                                       private val feedbackView: LottieAnimationView?) : Animator.AnimatorListener {

        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            // A feedback listener ends here, leaving the star, the background and finish
            // untouched.
            if (feedbackView != null) {
                parent.removeView(feedbackView)
                return
            }

            // Disabling the star stops any feedback tap from starting once the main animation has
            // ended.
            animationView.isEnabled = false
            parent.setBackgroundColor(Color.TRANSPARENT)
            if (target != null) {
                val animator = ViewAnimator.animate(animationView)
                // Shrinks to 26% and fades to half while moving the centre onto the rect's
                // top-left corner; for a view at left 0 and 400 px wide, target.left 50 gives
                // translationX 50 - 200 = -150, moving the centre from 200 to 50.
                animator.scale(0.26f)
                    .alpha(0.5f)
                    .translationX(target.left.toFloat() - animationView.width / 2)
                    .translationY(target.top.toFloat() - animationView.height / 2)
                    .duration(500)
                    .onStop {
                        // The view is removed only after the fly-out stops, so finish comes after
                        // the star is gone.
                        parent.removeView(animationView)
                        finish.invoke()
                    }
                    .start()
            } else {
                parent.removeView(animationView)
                finish.invoke()
            }
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
            if (feedbackView != null) {
                animationView.isEnabled = false
            }
        }
    }
}
