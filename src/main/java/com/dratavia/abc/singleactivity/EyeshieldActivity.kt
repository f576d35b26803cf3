/*
 * Shows a 30-second eye-rest break with music, then closes itself. An interval ticking each second
 * is mapped by Countdown2 to seconds left, shown as mm:ss in eye_time and, in the last ten
 * seconds, also pushed to eye_parent. Reaching zero, the track ending, or eye_parent's
 * unlockSuccess each finish the activity. The back key does nothing, so eye_finish, which opens
 * the eye_parent panel, is the manual way out. Broadcasts mark the break opening in loadData and
 * ending in onDestroy.
 */
package com.dratavia.abc.singleactivity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.view.animation.AnimationUtils
import com.dratavia.core.BaseActivity
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.finishListener
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_eye.*
import java.util.concurrent.TimeUnit

class EyeshieldActivity : BaseActivity<PlaybackCallback>() {

    private var mediaPlayer: MediaPlayer? = null

    private val musicIds= arrayOf(R.raw.eyeprotectmusic01, R.raw.eyeprotectmusic02)

    @SuppressLint("CheckResult")
    override fun loadData() {
        //倒计时
        Observable
            .interval(0,1, TimeUnit.SECONDS)
            .take(30)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map (Countdown2(30))
            .subscribe {
                // take(30) gives ticks 0 to 29, which Countdown2(30) maps to 29 down to 0, so the
                // last tick closes the screen.
                if (it ==0L){
                    finish()
                }else if (it>0){

                    // With 29 seconds left, min is 0 and se is 29, shown as 00:29.
                    val min =it/60
                    val se =it%60
                    val timeStr ="${getString(R.string.eye_parent_confirm_time)}  ${"%02d:%02d".format(min,se)}"
                    eye_time.text = timeStr
                    if (min==0L && se<=10){
                        eye_parent.setTime(timeStr)
                    }
                }
            }.addTo(disposables)

        // 10 * random() truncates to 0..9, and % 2 picks index 0 or 1 of musicIds.
        mediaPlayer = MediaPlayer.create(this,musicIds[(10 * Math.random()).toInt() % 2])
        mediaPlayer?.setOnCompletionListener {
            finish()
        }
        mediaPlayer?.start()
        sendLocalBroadcast("com.dratavia.abc.huawei.eye.open")
    }

    override fun onBackPressed() {
    }

    override fun initViews() {
        eye_finish.setOnClickListener {
            eye_parent.visible()
            val amazing = AnimationUtils.loadAnimation(this,R.anim.enter_amazing)
            amazing.duration = 200L
            eye_parent.startAnimation(amazing)
        }
        // Closing plays the exit animation and hides the panel only once that animation ends.
        eye_parent.closeClick={
            val amazing = AnimationUtils.loadAnimation(this,R.anim.out_amazing)
            amazing.duration = 200L
            amazing.finishListener {
                eye_parent.gone()
            }
            eye_parent.startAnimation(amazing)
        }

        eye_parent.unlockSuccess= {
            finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        sendLocalBroadcast("com.dratavia.abc.huawei.eye")
        mediaPlayer?.release()
    }

    /**
     * Music pauses while the screen is hidden and resumes in onRestart.
     */
    override fun onStop() {
        super.onStop()
        mediaPlayer?.pause()
    }
    override fun onRestart() {
        super.onRestart()
        mediaPlayer?.start()
    }

    override fun isOrientationLocked(): Boolean {
        return true
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_eye
    }

    override fun createPresenter(): PlaybackCallback? {
        return null
    }
}
