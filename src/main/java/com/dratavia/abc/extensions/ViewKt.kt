/*
 * View extension helpers: changing margins and size, running fade and resource animations, setting
 * text color from a resource, setting a check state without firing its listener, locating a text
 * segment in a TextView's layout, and detaching a view from its parent. textPosition needs the
 * TextView to be laid out already, since it reads layout.
 */
@file:JvmName("ViewKt")

package com.dratavia.abc.extensions

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.abc.nroom.aview.WrongWordsTextView

fun View.marginChange(
    bottom: Int,
    left: Int = 0,
    top: Int = 0,
    right: Int = 0,
    width: Float? = null,
    height: Float? = null
) {
    // Margins are set only for the three layout param types listed; width and height still apply
    // for any type. Reassigning layoutParams makes the view lay out again.
    val params = layoutParams
    when (params) {
        is ConstraintLayout.LayoutParams -> params.setMargins(left, top, right, bottom)
        is LinearLayout.LayoutParams -> params.setMargins(left, top, right, bottom)
        is RelativeLayout.LayoutParams -> params.setMargins(left, top, right, bottom)
    }
    width?.let { params.width = it.toInt() }
    height?.let { params.height = it.toInt() }
    layoutParams = params
}

fun View.alphaAnim(
    from: Float = 1f,
    to: Float = 0f,
    duration: Long = 500,
    onEnd: ((View) -> Unit)? = null
) {
    // Without fillAfter, the view shows its own alpha again once the animation ends; onEnd
    // receives the view.
    val alphaAnimation = AlphaAnimation(from, to).apply {
        this@apply.duration = duration
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                onEnd?.invoke(this@alphaAnim)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }

        })
    }
    this.startAnimation(alphaAnimation)
}

fun TextView.textColor(color: Int) {
    setTextColor(context.resources.getColor(color))
}

fun CompoundButton.changeState(checked: Boolean, listener : CompoundButton.OnCheckedChangeListener) {
    // The listener is detached while isChecked changes, so this change made from code does not
    // fire it.
    setOnCheckedChangeListener(null)
    isChecked = checked
    setOnCheckedChangeListener(listener)
}

// Horizontal bounds of the segment at [index] on its laid-out line
fun TextView.textPosition(targetText: String, index: Int, ssArray: ArrayList<WrongWordsTextView.SsTcs>) : Rect {
    var textJ = 0
    var textI = 0
    var currentLen = 0
    // Each earlier segment counts its length plus one separator. textI keeps the absolute offset,
    // while textJ restarts at a segment that holds a newline. For segments "ab", "cd\n", "ef" and
    // index 2, textI ends at 7 and textJ at 4.
    for (sj in 0 until index) {
        if (ssArray[sj].ss.contains("\n")) {
            textJ = 0
        }
        textJ += ssArray[sj].ss.length + 1
        textI += ssArray[sj].ss.length + 1
    }
    var line = layout.getLineForOffset(textI)
    // A target segment with a newline uses the next line and leaves currentLen at 0.
    if (ssArray[index].ss.contains("\n")) {
        line ++
    } else {
        currentLen = textJ
    }
    val rect = Rect()
    layout.getLineBounds(line, rect)
    val start = layout.getPrimaryHorizontal(currentLen)
    var endOffset = currentLen + targetText.length
    if (endOffset > length()) {
        endOffset = length()
    }
    val end = layout.getSecondaryHorizontal(endOffset)
    rect.left = start.toInt()
    rect.right = end.toInt()
    return rect
}

fun View.ptAnim(animRes : Int, duration : Long, finish : () -> Unit) {
    // If an animation is still running, finish is called at once and no new animation starts.
    if (animation != null && !animation.hasEnded()) {
        finish()
    } else {
        val anim = AnimationUtils.loadAnimation(context, animRes)
        anim.duration = duration
        anim.fillAfter = true
        anim.finishListener {
            finish()
        }
        startAnimation(anim)
    }
}

fun View.removeFromParent() {
    // parent is a Java getter, so Kotlin cannot smart-cast it and the cast is written out; a view
    // with no parent is left alone.
    if (parent is ViewGroup) {
        (parent as ViewGroup).removeView(this)
    }
}
