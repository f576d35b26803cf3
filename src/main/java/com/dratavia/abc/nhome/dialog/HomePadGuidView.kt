/*
 * Shows a guide that removes itself when done. Attaching it to a window writes a preference flag,
 * picks a Lottie animation from the user's course level, and starts a bundled music clip. When the
 * clip completes, it calls dismiss. dismiss runs once per attachment: it fires the registered
 * callback and removes the view from its parent. Detaching releases the player.
 */
package com.dratavia.abc.nhome.dialog

import android.content.Context
import android.media.MediaPlayer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleObserver
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.dialog.DialogManager
import com.dratavia.module.basic.extension.removeFromParent

class HomePadGuidView(context: Context
) : ConstraintLayout(context),
    LifecycleObserver,
    DialogManager.Companion.DialogHost {
    val key = ""

    private var mediaPlayer: MediaPlayer? = null
    private var dismissCallback: (() -> Unit)? = null

    private var dismissed = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        dismissed = false
        PreferenceHelper.putBoolean(key, true)

        // levels above 4 fall back to the first animation
        val level = AppSession.getUser()?.course_position?.level ?: 0
        // Level 3 loads speak_home_3.json and level 7 loads speak_home_0.json; a missing user or
        // course position gives level 0.
        val index = if (level > 4) 0 else level
        findViewById<LottieAnimationView>(R.id.appHomeDialogGuidLottie).setAnimation("speak_home_${index}.json")

        mediaPlayer = MediaPlayer.create(context, R.raw.app_speak_home_music)
        mediaPlayer?.setOnCompletionListener { dismiss() }
        mediaPlayer?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Releasing here frees the player even when playback never completed, and the null makes
        // isShowing stop reporting playback.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun dismiss() {
        // The flag keeps the callback from firing twice when clip completion and an outside call
        // both dismiss; each attach resets it.
        if (!dismissed) {
            dismissed = true
            dismissCallback?.invoke()
            dismissCallback = null
            removeFromParent()
        }
    }

    override fun show(fragmentManager: FragmentManager) {

    }

    /**
     * Reports showing until dismiss runs, or while audio is still playing.
     */
    override fun isShowing(): Boolean =
        !dismissed || mediaPlayer?.isPlaying == true

    override fun setDismissCallback(callback: () -> Unit) {
        dismissCallback = callback
    }

    companion object
}
