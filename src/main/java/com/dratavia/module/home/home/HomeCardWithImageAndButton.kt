/*
 * Card that inflates its own layout and fills a title, mark, image and scrolling marquee from an
 * Activity bean, passing whether the bean is non-null to VISIBLE_OR_GONE on the card itself.
 */
package com.dratavia.module.home.home

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.Activity

import kotlinx.android.synthetic.main.home_view_card_image_button.view.*

class HomeCardWithImageAndButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.home_view_card_image_button, this)
    }

    fun setActivity(activity: Activity?) {

        VISIBLE_OR_GONE(activity != null)
        activity?.run {

            homeCardTitle.text = title
            homeCardMark.text = mark
            homeCardImage.loadNormal(image)

            val scrollbars = activity.scrollbars
            // The scrollbar block shows only for a non-empty list; the marquee gets each item's
            // text, and ScrollAnimationStarter is posted to the marquee so it runs on a later pass
            // of the UI thread.
            homeCardScrollbars.VISIBLE_OR_GONE(scrollbars != null && scrollbars.isNotEmpty())
            activity.scrollbars?.let {
                homeCardMarquee.startWithList(it.map { it.text })
                // this@ is needed because inside run the receiver is the Activity bean, not the
                // card.
                homeCardMarquee.post(ScrollAnimationStarter(activity, this@HomeCardWithImageAndButton))
            }
        }
    }
}
