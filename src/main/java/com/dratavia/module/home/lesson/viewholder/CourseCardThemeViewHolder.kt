/*
 * Binds a LessonCard into a theme card: a rounded translucent root, the content and title texts,
 * the learning progress as plain text, and an image loaded with the standard placeholder. It holds
 * no state besides the views it finds at construction.
 */
package com.dratavia.module.home.lesson.viewholder

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonCard
import com.dratavia.module.home.lesson.view.CornerImageView

class CourseCardThemeViewHolder(view: View) : BaseViewHolder<LessonCard>(view) {

    /**
     * The generic findViewById form infers each field's type from its type argument.
     */
    private val desView = view.findViewById<TextView>(R.id.homeItemCardThemeDes)
    private val titleView = view.findViewById<TextView>(R.id.homeItemCardThemeTitle)
    private val progressView = view.findViewById<RoundTextView>(R.id.homeItemCardThemeProgress)
    private val imageView = view.findViewById<CornerImageView>(R.id.homeItemCardThemeIV)
    private val rootLayout = view.findViewById<RelativeLayout>(R.id.homeItemCardThemeRoot)

    override fun bind(data: LessonCard) {
        // The corner radius is resolved from the root's context on every bind rather than cached
        // in a field.
        rootLayout.roundBac("#33ffffff", rootLayout.context.dimen(R.dimen.pt_25))
        desView.text = data.content
        titleView.text = data.title
        // The progress is shown through toString alone, with no unit or percent sign added.
        progressView.text = data.learningProgress.toString()
        imageView.loadNormal(data.imageUrl, R.drawable.home_image_holder)
    }
}
