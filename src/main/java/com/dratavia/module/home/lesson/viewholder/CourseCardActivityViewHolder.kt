/*
 * Binds a LessonCard into an activity-style card: each bind repaints both rounded backgrounds,
 * fills the title and content text, and loads the main image with a placeholder. The small image,
 * the receive label and the stars are shown only when their data is present. Visibility is set on
 * every bind, not only when showing, so a recycled holder does not keep a view from an earlier
 * card.
 */
package com.dratavia.module.home.lesson.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.BasicStarView
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonCard

class CourseCardActivityViewHolder(view: View) : BaseViewHolder<LessonCard>(view) {

    private val titleView: TextView = view.findViewById(R.id.homeItemCardNormalTitle)
    private val imageView: ImageView = view.findViewById(R.id.homeItemCardNormalImage)
    private val smallImageView: ImageView = view.findViewById(R.id.homeItemCardNormalSmallImage)
    private val desView: TextView = view.findViewById(R.id.homeItemCardNormalDes)
    private val receiveView: RoundTextView = view.findViewById(R.id.homeItemCardNormalReceive)
    private val backgroundLayout: ConstraintLayout = view.findViewById(R.id.homeItemCardNormal)
    private val starView: BasicStarView = view.findViewById(R.id.homeItemCardNormalStar)
    /**
     * Read once when the holder is built and reused by both background calls on every bind.
     */
    private val cornerRadius = itemView.context.dimen(R.dimen.pt_25)
    private val backgroundView: View  = view.findViewById(R.id.homeItemCardNormalBac)

    override fun bind(data: LessonCard) {
        // The outer layout gets translucent white and the inner view opaque white, with the same
        // radius so their corners line up.
        backgroundLayout.roundBac("#33ffffff", cornerRadius)
        backgroundView.roundBac("#ffffff", cornerRadius)
        titleView.text = data.title
        desView.text = data.content
        imageView.loadNormal(data.imageUrl, R.drawable.home_image_holder)
        // Only null hides the small image, so an empty URL still leaves the view visible.
        smallImageView.VISIBLE_OR_GONE(data.smallImageUrl != null)
        smallImageView.loadNormal(data.smallImageUrl)

        val receiveText = data.info
        // A null or empty info hides the label, and the text is still reset to "" so no earlier
        // card's text stays behind.
        receiveView.VISIBLE_OR_GONE(!receiveText.isNullOrEmpty())
        receiveView.text = receiveText ?: ""
        // When stars are null the view is hidden, and setStars is skipped, so it keeps its old
        // value while gone.
        starView.VISIBLE_OR_GONE(data.activityStars != null)
        data.activityStars?.let {
            starView.setStars(it)
        }

    }
}
