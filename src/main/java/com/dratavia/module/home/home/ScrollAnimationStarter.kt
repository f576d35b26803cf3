/*
 * Runnable posted by HomeCardWithImageAndButton that hooks the marquee's out animation, so each
 * time it starts the user icon loads a circular image from a randomly chosen scrollbar item.
 */
package com.dratavia.module.home.home

import android.view.animation.Animation

import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.home.bean.Activity

import kotlinx.android.synthetic.main.home_view_card_image_button.view.*

internal class ScrollAnimationStarter(private val activity: Activity, private val button: HomeCardWithImageAndButton) : Runnable {
    override fun run() {
        button.homeCardMarquee.outAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {}

            override fun onAnimationStart(animation: Animation?) {
                // The !! relies on the starter being created only inside the poster's non-null
                // scrollbars branch.
                button.homeCardUserIcon.loadCircle(activity.scrollbars!!.random().image)
            }

        })
    }
}
