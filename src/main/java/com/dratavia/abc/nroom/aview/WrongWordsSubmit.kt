/*
 * Styles this view as a white bold "Done" button that starts invisible and, while it is visible,
 * draws attention to itself. Each time it becomes visible, a timer fires every 5 seconds up to 10
 * times and wiggles the text with a short rotation. On the first tick it may ask the parent
 * CourseRelativeLayout to add a 29-frame one-shot animation tagged done_image at the button's
 * visible centre. That happens while markDone has not been called, or in every case if the stored
 * show_done flag was true when the view was built. Hiding or detaching stops the timer and removes
 * the image.
 */
package com.dratavia.abc.nroom.aview

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView

import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.view.CourseRelativeLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class WrongWordsSubmit @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {
    private var doneShown = false
    private val frames = AnimationDrawable()
    private var timer: Disposable? = null
    private val visibleRect = Rect()
    private var showDone = false

    init {
        tag = "wws_tv"
        isLongClickable = false
        text = "Done"
        typeface = AppSettings.boldTypeface
        setTextColor(Color.WHITE)
        textSize = context.dimen(R.dimen.pt_25) / resources.displayMetrics.density
        gravity = Gravity.CENTER

        background = resources.getDrawable(R.drawable.wrong_submit_bac)
        this.invisible()

        // Frame names get a zero before one-digit numbers, so i 7 gives wrong_00007 and i 12 gives
        // wrong_00012; at 33 ms each, the 29 frames last about 957 ms.
        for (i in 1..29) {
            val res = getResources().getIdentifier(
                    "wrong_000" + (if (i < 10) "0$i" else "$i"),
                    "drawable", context.packageName
            )
            frames.addFrame(resources.getDrawable(res), 33)
        }
        frames.isOneShot = true
        // Read once: markDone writes the preference but leaves this field as it is, so only views
        // built later see the change.
        showDone = PreferenceHelper.getBoolean("show_done", true)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post {
            // Read after layout, so its centre can serve as the rotation pivot and the place for
            // the done image.
            getLocalVisibleRect(visibleRect)
        }
    }

    companion object {

    }

    fun markDone() {
        doneShown = true
        if (showDone) {
            PreferenceHelper.putBoolean("show_done", false)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        when (getVisibility()) {
            View.VISIBLE -> {
                timer?.dispose()
                // Any earlier timer is disposed first so repeated visibility changes don't stack
                // timers; with a 5 s initial delay, tick 0 comes at 5 s and tick 9 at 50 s.
                timer = Observable.interval(5, TimeUnit.SECONDS)
                        .take(10)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Long> {
                            // Only tick 0 may add the image, and only while the view still has a
                            // parent and is visible.
                            if (it != null && it == 0L && (!doneShown || showDone) && parent != null && visibility == View.VISIBLE) {
                                (parent as CourseRelativeLayout).addWrongView(frames, "done_image", x + visibleRect.centerX(), y + visibleRect.centerY())
                                doneShown = true
                            }

                            // Rotates 0 to 15 degrees about the visible centre; repeatCount 2 with
                            // REVERSE gives three 100 ms legs: out, back and out again.
                            val animation = RotateAnimation(0f, 15f, visibleRect.centerX().toFloat(), visibleRect.centerY().toFloat())
                            animation.repeatCount = 2
                            animation.duration = 100
                            animation.repeatMode = Animation.REVERSE
                            startAnimation(animation)
                        })

            }

            // Hiding stops the nudges and takes away any done image the parent holds.
            View.INVISIBLE, View.GONE -> {
                timer?.dispose()
                removeDoneImage()
            }

        }
    }

    override fun onDetachedFromWindow() {
        removeDoneImage()
        super.onDetachedFromWindow()
        timer?.dispose()
    }

    /**
     * Does nothing when the parent is not a CourseRelativeLayout or holds no view tagged
     * done_image.
     */
    private fun removeDoneImage() {
        (parent as? CourseRelativeLayout)?.let {
            it.findViewWithTag<View>("done_image")?.let { it1 ->
                it.removeView(it1)
            }
        }
    }
}
