/*
 * Shows a guide overlay with a Lottie animation chosen by the user's course level and a finger
 * icon centred on locationRect, and plays a sound while it is attached. The sound's end calls
 * onPathComplete, which runs the dismiss callback once and takes the view out of its parent. As a
 * DialogHost it reports itself as showing from attach until completion; before attach it reports
 * the player's playing state.
 */
package com.dratavia.module.home.lesson.path

import android.content.Context
import android.graphics.Rect
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.dratavia.core.AppSession
import com.dratavia.module.basic.dialog.DialogManager
import com.dratavia.module.basic.extension.removeFromParent
import com.dratavia.module.home.R
import kotlinx.android.synthetic.main.home_guid_path.view.*

class HomePathGuidView @JvmOverloads constructor(
    context: Context, var locationRect: Rect,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), DialogManager.Companion.DialogHost {

    companion object

    private val mediaPlayer = MediaPlayer.create(context, R.raw.speak_path_music)
    private var dismissCallback: (() -> Unit)? = null
    private var completed: Boolean = false

    init {
        this.tag = "home_path_guid"
        LayoutInflater.from(context).inflate(R.layout.home_guid_path, this)
        val level = AppSession.getUserLiveData().value?.course_position?.level ?: 0
        // Levels above 4 fall back to 0, so level 6 loads "speak_path_0.json" and level 3 loads
        // "speak_path_3.json"; negative levels pass through unchanged.
        val finalLevel = if (level > 4) 0 else level
        homePathGuidLottie.setAnimation("speak_path_$finalLevel.json")
        // Posted so the finger has been measured. With a rect at left 100 and width 200 and a
        // finger 40 wide, the left margin is 100 + (200 - 40) / 2 = 180.
        homePathGuidFinger.let { it.post {
            val params = it.layoutParams as LayoutParams
            params.leftMargin = locationRect.left + (locationRect.width() - it.width) / 2
            params.topMargin = locationRect.top + (locationRect.height() - it.height) / 2
            it.layoutParams = params
        } }
        mediaPlayer.setOnCompletionListener { onPathComplete() }
        // Set true here so isShowing follows the player, which is not playing, until the view is
        // attached and the flag is cleared.
        completed = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        completed = false
        mediaPlayer.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mediaPlayer.release()
    }

    fun onPathComplete() {
        completed = true
        // The callback is cleared after it runs, so a later completion does not call it again.
        dismissCallback?.invoke()
        dismissCallback = null
        removeFromParent()
    }

    override fun isShowing(): Boolean = if (completed) mediaPlayer?.isPlaying == true else true

    override fun setDismissCallback(callback: () -> Unit) {
        dismissCallback = callback
    }

    override fun show(fragmentManager: FragmentManager) = Unit

}
