/*
 * Hosts replay playback controls as a FrameLayout by inflating the control layout into itself. It
 * slides the top and bottom bars in and out and counts elapsed play time in position. The ticker
 * and the play toggle listener follow window attachment: they start in onAttachedToWindow and stop
 * in onDetachedFromWindow. open is the shared flag; animateControls flips it, and the back button
 * and play toggle report to listener only while it is true.
 */
package com.dratavia.abc.nroom.other

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import android.widget.FrameLayout
import com.dratavia.core.R
import com.dratavia.abc.extensions.changeState
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.replay_control.view.*
import java.util.concurrent.TimeUnit

class ReplayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), CompoundButton.OnCheckedChangeListener {
    var listener: Listener? = null

    private var times: List<Long> = ArrayList()

    /**
     * True while the controls are shown. animateControls flips it right after starting each slide.
     */
    var open = true

    /**
     * Elapsed seconds. The value stays at -1 until a caller sets it; from then on the ticker adds
     * one per second while playing.
     */
    var position: Long = -1L

    private var hideSubscription: Disposable? = null
    private var playSubscription: Disposable? = null

    /**
     * Read once during construction, so only a tag supplied through the layout attributes counts.
     * A tag set later does not switch pad mode.
     */
    private val isPad = tag == "android_pad"

    init {
        inflate(context, R.layout.replay_control, this)
        // Hides the controls after three seconds if they are still shown.
        postDelayed({
            if (open) {
                animateControls()
            }
        }, 3000L)
        setOnClickListener {
            animateControls()
        }
        replay_control_back.setOnClickListener {
            // Back clicks on the top bar count only while the controls are open; the pad back
            // button always reports.
            if (open) {
                listener?.onBackClicked()
            }
        }
        if (isPad) {
            replay_control_top.gone()
            replay_pad_control_back.visible()
            replay_pad_control_back.setOnClickListener { listener?.onBackClicked() }
        }
    }

    /**
     * Unchecked means playing. With the controls hidden, the change is not reported; it is handed
     * back through changeState with the opposite value.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (open) {
            listener?.onPlayStateChanged(!isChecked)
        } else {
            buttonView?.changeState(!isChecked, this)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered here and removed on detach, so toggling a detached view reports nothing.
        replay_play.setOnCheckedChangeListener(this)
        // Counts with no upper bound, only while position is not -1 and the toggle is unchecked.
        // For example, position 125 shows as 02:05.
        playSubscription = Observable.interval(0L, 1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .filter { position != -1L }
                .filter { !replay_play.isChecked }
                .subscribe {
                    position += 1L
                    replay_current_position.text = String.format("%02d", position / 60L) + ":" + String.format("%02d", position % 60L)
                }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        replay_play.setOnCheckedChangeListener(null)
        // Stops ticks after detach; each re-attach starts a fresh ticker from the current
        // position.
        playSubscription?.dispose()
        playSubscription = null
    }

    private fun animateControls() {
        replay_control_bottom.clearAnimation()
        replay_control_top.clearAnimation()
        // Cancels a pending auto-hide before choosing the slide direction.
        hideSubscription?.dispose()
        if (open) {
            replay_control_bottom.startAnimation(createAnimation(R.anim.slide_bottom_out_self))
            if (!isPad) {
                replay_control_top.startAnimation(createAnimation(R.anim.slide_top_out_self))
            }
        } else {
            replay_control_bottom.startAnimation(createAnimation(R.anim.slide_bottom_in_self))
            if (!isPad) {
                replay_control_top.startAnimation(createAnimation(R.anim.slide_top_in_self))
            }
            // When the timer fires, open is already true, so it hides the controls again unless
            // the user has hidden them first.
            hideSubscription = Observable.timer(3L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
                if (open) {
                    animateControls()
                }
            }
        }
        open = !open
    }

    private fun createAnimation(id: Int): Animation {
        val animation = AnimationUtils.loadAnimation(context, id)
        animation.duration = 300L
        // fillAfter keeps the end position, so hidden bars stay off screen instead of snapping
        // back.
        animation.fillAfter = true
        animation.interpolator = AccelerateDecelerateInterpolator()
        return animation
    }

    interface Listener {
        fun onPlayStateChanged(playing: Boolean)
        fun onBackClicked()
    }
}
