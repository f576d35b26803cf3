/*
 * Shows an activity's mark text beside an optional countdown from the inflated layout.
 * bindActivity copies now and expire from activity.countDown into CountDownView and starts it, or
 * hides the countdown when there is none. Unlike AvatarView, nothing here stops the countdown on
 * detach, so the owner must call stopCountDown to end it.
 */
package com.dratavia.module.home.lesson.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.Activity
import com.dratavia.module.home.ext.ExRelativeLayout
import kotlinx.android.synthetic.main.home_count_down_description_view_layout.view.*

class CountDownDescriptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ExRelativeLayout(context, attrs, defStyle) {

    val TAG: String = "CountDownDescriptionView"

    init {
        inflate(context, R.layout.home_count_down_description_view_layout, this)
    }

    @SuppressLint("SetTextI18n")
    fun bindActivity(activity: Activity?) {
        if (activity != null) {
            // Binding again with a null countDown only hides the view, and a countdown already
            // started is not destroyed by that.
            if (activity.countDown != null) {
                CountDownView.visibility = View.VISIBLE
                CountDownView.applyHighlightStyle()
                CountDownView.nowTime = activity.countDown.now
                CountDownView.destTime = activity.countDown.expire
                CountDownView.startCountDown()

            } else {
                CountDownView.visibility = View.GONE
            }
            NewUserPrompt.text = activity.mark
        }
    }

    /**
     * A child of this view by id (the countdown in the layout), or null.
     */
    fun findCachedView(id: Int): View? = findViewById(id)

    fun stopCountDown() {
        // The ?. call skips destroy when CountDownView resolves to null.
        CountDownView?.destroy()
    }

}
