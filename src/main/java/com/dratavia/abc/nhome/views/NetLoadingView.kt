/*
 * Image view that spins its image endlessly around the view's center while it is attached and not
 * GONE. The spin starts after the view is attached, restarts on every setVisibility call except
 * GONE, and is cleared on detach.
 */
package com.dratavia.abc.nhome.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

class NetLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Posted so that the animation starts after the attach pass has finished, not during it.
        post {
            clearAnimation()// 清除之前的动画
            // 创建旋转动画
            val x = this.drawable.intrinsicWidth / 2f;
            val y = this.drawable.intrinsicHeight / 2f;
            // 36000 degrees over 120000 ms is 300 degrees per second, one turn every 1.2 s, and
            // the linear interpolator keeps that rate steady.
            val rotateAnimation =
                RotateAnimation(0f, 36000f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.duration = 360000L / 3; // 动画总时长，单位为毫秒。
            rotateAnimation.repeatCount = Animation.INFINITE; // 动画重复次数，INFINITE表示无限重复。
            rotateAnimation.interpolator = LinearInterpolator(); // 设置动画的插值器
            rotateAnimation.fillAfter = true;

            // 开始动画
            startAnimation(rotateAnimation)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // 清除动画
        clearAnimation()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // 清除动画
        clearAnimation()

        // Any running spin has already been dropped. INVISIBLE still restarts it; only GONE leaves
        // it stopped.
        if (visibility != View.GONE) {
            // 创建旋转动画
            val x = this.drawable.intrinsicWidth / 2f;
            val y = this.drawable.intrinsicHeight / 2f;
            val rotateAnimation =
                RotateAnimation(0f, 36000f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.duration = 360000L / 3; // 动画总时长，单位为毫秒。
            rotateAnimation.repeatCount = Animation.INFINITE; // 动画重复次数，INFINITE表示无限重复。
            rotateAnimation.interpolator = LinearInterpolator(); // 设置动画的插值器
            rotateAnimation.fillAfter = true;

            // 开始动画
            startAnimation(rotateAnimation)
        }
    }
}
