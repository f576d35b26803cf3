/*
 * Binds a LessonCard into a teacher-style card with two rounded backgrounds, title, content and
 * two images. Unlike its sibling holders it looks up no views itself: the view fields are lateinit
 * and the radius starts at 0f, so they must be assigned before bind runs, or the first lateinit
 * access throws.
 */
package com.dratavia.module.home.lesson.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonCard

class CourseCardTeacherViewHolder protected constructor(view: View) : BaseViewHolder<LessonCard>(view) {

    private lateinit var titleView: TextView
    private lateinit var imageView: ImageView
    private lateinit var smallImageView: ImageView
    private lateinit var desView: TextView
    private lateinit var backgroundLayout: ConstraintLayout
    /**
     * At the default 0f, both backgrounds are drawn with square corners.
     */
    private var cornerRadius: Float = 0f
    private lateinit var backgroundView: View
    override fun bind(data: LessonCard) {
        backgroundLayout.roundBac("#33ffffff", cornerRadius)
        backgroundView.roundBac("#ffffff", cornerRadius)
        titleView.text = data.title
        desView.text = data.content
        imageView.loadNormal(data.imageUrl, R.drawable.home_image_holder)
        // Unlike the main image, the small image is loaded without a placeholder and is never
        // hidden.
        smallImageView.loadNormal(data.smallImageUrl)
    }
}
