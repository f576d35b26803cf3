/*
 * Shows an avatar that follows the messages rolling in PTVerticalRollingLayout. bindActivity
 * installs a position listener that loads the round avatar of the scrollbar entry now shown, and
 * hands the activity's scrollbars to the roller. Attaching to a window starts the flipping and
 * detaching stops it, so the rolling runs only while the view is attached.
 */
package com.dratavia.module.home.lesson.view

import android.content.Context
import android.util.AttributeSet
import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.Activity
import com.dratavia.module.home.ext.ExRelativeLayout
import com.dratavia.module.home.view.PTVerticalRollingLayout
import kotlinx.android.synthetic.main.home_avatar_view_layout.view.*

class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ExRelativeLayout(context, attrs, defStyle) {

    val TAG: String = "AvatarView"

    init {
        inflate(context, R.layout.home_avatar_view_layout, this)
    }

    // A null activity leaves the listener and the messages as they were.
    fun bindActivity(activity: Activity?) {
        if (activity != null) {
            PTVerticalRollingLayout.setCallback(object :
                PTVerticalRollingLayout.OnPositionChangedListener {
                override fun onPositionChanged(position: Int) {
                    // Positions past the end of scrollbars are skipped, and the avatar from the
                    // last valid position stays on screen.
                    if (!activity.scrollbars.isNullOrEmpty() && position < activity.scrollbars.size) {
                        HeadImage.loadCircle(activity.scrollbars[position].image, R.drawable.user_head)
                    }
                }
            })

            // Messages are set only while the roller holds none, so a later bind with different
            // scrollbars keeps the first list. Only the position listener changes in that case.
            if (PTVerticalRollingLayout.getMessages().isEmpty() && PTVerticalRollingLayout.getMessages() != activity.scrollbars) {
                PTVerticalRollingLayout.setMessages(activity.scrollbars)
            }
        }
    }

    private fun stopRolling() {
        PTVerticalRollingLayout.stopFlipping()
    }

    private fun startRolling() {
        PTVerticalRollingLayout.startFlipping()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopRolling()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startRolling()
    }

}
