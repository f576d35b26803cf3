/*
 * Shows replay playback controls in a full-screen, non-cancelable dialog and keeps a play clock
 * that counts in seconds. show wires the views and stores the per-page costs in seconds. It also
 * starts a one-second ticker that advances playPosition while playback runs, and seekToPage and
 * restart move or stop that clock. animateControls slides the controls in and out and flips
 * controlsVisible, which gates the play toggle and back button and is checked by a three-second
 * hide timer. Dismissal drops the listener, the toggle listener and the ticker.
 */
package com.dratavia.abc.nroom.other

import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CompoundButton
import com.dratavia.core.AppSession
import com.dratavia.core.BaseDialog2
import com.dratavia.core.R
import com.dratavia.abc.extensions.changeState
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.replay_control.*
import java.util.concurrent.TimeUnit

class ReplayDialog(context: Context, private val finishClick: () -> Unit) : BaseDialog2(context), CompoundButton.OnCheckedChangeListener {
    override fun getLayoutRes(): Int = R.layout.replay_control

    /**
     * True while the controls are on screen. animateControls flips it, and while it is false the
     * play toggle and top back button do not report to the listener.
     */
    private var controlsVisible = true

    /**
     * Seconds spent on each page, in page order. They are summed for the total duration and
     * prefix-summed by seekToPage.
     */
    private var costs: List<Float> = ArrayList()

    /**
     * Elapsed play time in whole seconds. -1 means the clock has not started, and the ticker does
     * not count while it holds that value.
     */
    private var playPosition = -1L

    private var hideTimer: Disposable? = null
    private var progressSubscription: Disposable? = null

    var listener: Listener? = null

    /**
     * Returns early when the dialog is already showing, so views and the ticker are wired once per
     * showing. l replaces any existing listener, and startPage goes to the progress view.
     */
    fun show(title: String, s: String?, costs: List<Float>, l: Listener, startPage: Int) {
        if (isShowing) {
            return
        }
        super.show(null)
        window?.decorView?.let { decorView ->
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility() or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        // Hides the controls after three seconds if they are still visible then.
        replay_control_root.postDelayed({
            if (controlsVisible) {
                animateControls()
            }
        }, 3000L)
        replay_control_root.setOnClickListener {
            animateControls()
        }
        replay_control_back.setOnClickListener {
            // The top back button acts only while the controls are visible; the pad back button
            // below has no such check.
            if (controlsVisible) {
                this.listener?.onExit()
            }
        }
        if (AppSession.isPad()) {
            replay_control_top.gone()
            replay_pad_control_back.visible()
            replay_pad_control_back.setOnClickListener { this.listener?.onExit() }
        }
        this.costs = costs

        replay_control_title.text = title

        replay_control_time.text = "学习时间：" + (s ?: "暂未记录")

        // The total is the whole seconds of all costs. For example, 30.5 and 95.2 sum to 125.7,
        // which truncates to 125 and shows as 02:05. Minutes are not wrapped at an hour, so 3700
        // shows as 61:40.
        costs.sum().toInt().let {
            replay_duration.text = String.format("%02d", it / 60) + ":" + String.format("%02d", it % 60)
        }

        this.listener = l

        // When a page is picked on the progress view, the listener is told, and the play toggle is
        // set through changeState with this dialog passed in.
        replayProgressView.bindPages(this, startPage) { int ->
            this.listener?.onPageSelected(int)
            replay_play.changeState(false, this)
        }

        // Ticks every second on the main thread. It counts only once the clock is started, while
        // it is below the total of costs, and while the toggle is unchecked, the state reported as
        // playing.
        progressSubscription = Observable.interval(0L, 1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .filter { playPosition != -1L && playPosition < costs.sum().toLong() }
                .filter { !replay_play.isChecked }
                .subscribe {
                    playPosition += 1L
                    replay_current_position.text = String.format("%02d", playPosition / 60L) + ":" + String.format("%02d", playPosition % 60L)
                }
        replay_play.setOnCheckedChangeListener(this)
    }

    /**
     * Unchecked means playing. With the controls hidden, the change is not reported; changeState
     * is called with the opposite value instead.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (controlsVisible) {
            listener?.onPlayStateChanged(!isChecked)
        } else {
            buttonView?.changeState(!isChecked, this)
        }
    }

    override fun initViews() {
        window.setDimAmount(0f)
        // Detaches the caller and stops the ticker on dismiss, so no toggle report or clock tick
        // follows a closed dialog.
        setOnDismissListener {
            listener = null
            replay_play.setOnCheckedChangeListener(null)
            progressSubscription?.dispose()
            progressSubscription = null
        }
    }

    override fun initView(callback: ((Int) -> Unit)?) {

    }

    override fun isCancelable(): Boolean = false

    override fun isFullScreen(): Boolean = true

    /**
     * super is not called, so the back key does not close the dialog here; what happens is left to
     * finishClick.
     */
    override fun onBackPressed() {
        finishClick()
    }

    fun isControlsVisible(): Boolean = controlsVisible

    /**
     * Falls back to page 0 when the progress view is null.
     */
    fun getCurrentPage(): Int = replayProgressView?.currentPage ?: 0

    fun seekToPage(page: Int) {
        replayProgressView.jumpToPage(page)
        // Moves the clock to the start of the page, which is the sum of the costs before it. For
        // example, costs 30, 45, 60 and page 2 give 75. A page beyond the list size makes subList
        // throw.
        playPosition = if (page == 0) 0L else costs.subList(0, page).sum().toLong()
    }

    fun restart() {
        // Going back to -1 stops the ticker from counting until a seek sets a position.
        playPosition = -1L
        replay_play.changeState(true, this)
    }

    /**
     * Cancels a pending auto-hide but keeps the reference.
     */
    fun cancelHideTimer() {
        hideTimer?.dispose()
    }

    fun scheduleHide() {
        // Drops any earlier countdown so only the latest three-second timer can hide the controls.
        hideTimer?.dispose()
        hideTimer = Observable.timer(3L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (controlsVisible) animateControls() }
    }

    private fun animateControls() {
        // Running slides are cleared so the new one starts from its own first frame, and any
        // pending auto-hide is cancelled.
        replay_control_bottom.clearAnimation()
        replay_control_top.clearAnimation()
        hideTimer?.dispose()
        if (controlsVisible) {
            replay_control_bottom.startAnimation(createAnimation(R.anim.slide_bottom_out_self))
            // The top bar is animated only on non-pad devices, since on a pad show hides it.
            if (!AppSession.isPad()) replay_control_top.startAnimation(createAnimation(R.anim.slide_top_out_self))
        } else {
            replay_control_bottom.startAnimation(createAnimation(R.anim.slide_bottom_in_self))
            if (!AppSession.isPad()) replay_control_top.startAnimation(createAnimation(R.anim.slide_top_in_self))
            // Showing restarts the three-second auto-hide. The flag flips below before the timer
            // can fire, so the timer sees the controls as visible.
            hideTimer = Observable.timer(3L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (controlsVisible) animateControls()
                }
        }
        controlsVisible = !controlsVisible
    }

    private fun createAnimation(id: Int): Animation {
        val animation = AnimationUtils.loadAnimation(context, id)
        // fillAfter keeps the end position, so slid-out controls stay off screen instead of
        // snapping back.
        animation.duration = 300L
        animation.fillAfter = true
        animation.interpolator = AccelerateDecelerateInterpolator()
        return animation
    }

    /**
     * Receives play state, page picks and exit requests; dismissal sets it to null.
     */
    interface Listener {
        fun onPlayStateChanged(playing: Boolean)
        fun onPageSelected(page: Int)
        fun onExit()
    }
}
