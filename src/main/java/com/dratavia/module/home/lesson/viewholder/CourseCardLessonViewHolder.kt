/*
 * Binds a LessonCard into a lesson card: it raises the item in its parent, paints two rounded
 * backgrounds, loads a circular image and the text, and then toggles the lock image, the bubble
 * and the left image from card fields. Stars are always set, with null counted as zero. Every
 * toggle is evaluated on each bind, so recycled holders take their state only from the current
 * card.
 */
package com.dratavia.module.home.lesson.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.VISIBLE_OR_NOT
import com.dratavia.module.basic.view.BasicStarView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonCard
import com.dratavia.module.home.lesson.view.DimPleView

class CourseCardLessonViewHolder(view: View) : BaseViewHolder<LessonCard>(view) {

    private val cornerRadius = itemView.context.dimen(R.dimen.pt_25)
    private val backgroundLayout: ConstraintLayout = view.findViewById(R.id.homeItemCardLesson)
    private val imageView: ImageView = view.findViewById(R.id.homeItemCardLessonImage)
    private val titleView: TextView = view.findViewById(R.id.homeItemCardLessonTitle)
    private val descView: TextView = view.findViewById(R.id.homeItemCardLessonDes)
    private val rightImageView: ImageView = view.findViewById(R.id.homeItemCardLessonSmallImage)
    private val leftImageView: ImageView = view.findViewById(R.id.homeItemCardLessonLeftImage)
    private val starView: BasicStarView = view.findViewById(R.id.homeItemCardLessonStar)
    private val bubbleView: DimPleView = view.findViewById(R.id.homeItemCardLessonBubble)
    private val backgroundView: View = view.findViewById(R.id.homeItemCardLessonBac)


    override fun bind(data: LessonCard) {
        (itemView as ViewGroup).bringToFront()
        backgroundLayout.roundBac("#33ffffff", cornerRadius)
        backgroundView.roundBac("#ffffff", cornerRadius)
        // Circle loading uses the circle placeholder so the placeholder matches the cropped shape.
        imageView.loadCircle(data.imageUrl, R.drawable.home_image_holder_circle)
        titleView.text = data.title
        descView.text = data.content

        // Only a cardLock of exactly 1 shows the lock image; 0 or any other value hides it and
        // skips loading the lock URL.
        rightImageView.VISIBLE_OR_GONE(data.cardLock == 1)
        if (data.cardLock == 1) {
            rightImageView.loadNormal(data.lockImgUrl)
        }


        starView.setStars(data.lessonStars ?: 0)
        // currentPosition is passed straight in as the visibility flag for the bubble.
        bubbleView.VISIBLE_OR_GONE(data.currentPosition)
        // Unlike the other toggles here, this one uses VISIBLE_OR_NOT rather than VISIBLE_OR_GONE,
        // and only a null URL counts as absent.
        leftImageView.VISIBLE_OR_NOT(data.smallImageUrl != null)
        leftImageView.loadNormal(data.smallImageUrl)

    }
}
