/*
 * Adds an Animation extension that runs optional callbacks when the animation starts and ends.
 */
package com.dratavia.module.basic.extension

import android.view.animation.Animation

fun Animation.listener(
    onStart: (() -> Unit)? = null,
    onEnd: (() -> Unit)? = null
) {
    // This replaces any listener set earlier, since an Animation holds only one listener.
    setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            onStart?.invoke()
        }

        override fun onAnimationEnd(animation: Animation?) {
            onEnd?.invoke()
        }

        override fun onAnimationRepeat(animation: Animation?) = Unit
    })
}
