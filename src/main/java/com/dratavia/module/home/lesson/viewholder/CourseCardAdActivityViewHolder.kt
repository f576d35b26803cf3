/*
 * Binds a LessonCard into an advertising card with a rounded translucent background, title,
 * content, image, an optional struck-through original price, the sell price and a button label.
 * The price strings are placed into fixed yuan templates, and the original price is hidden
 * whenever it is missing or zero.
 */
package com.dratavia.module.home.lesson.viewholder

import android.graphics.Paint
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonCard
import com.dratavia.module.home.lesson.view.CornerImageView

class CourseCardAdActivityViewHolder(view: View) : BaseViewHolder<LessonCard>(view) {

    private val imageView: CornerImageView = view.findViewById(R.id.homeItemCardADActivityIV)
    private val titleView: TextView = view.findViewById(R.id.homeItemCardADActivityTitle)
    private val desView: TextView = view.findViewById(R.id.homeItemCardADActivityDes)
    private val originalPriceView: TextView = view.findViewById(R.id.homeItemCardADActivityOP)
    private val sellPriceView: TextView = view.findViewById(R.id.homeItemCardADActivitySP)
    private val buttonView: RoundTextView = view.findViewById(R.id.homeItemCardADActivityBtn)
    private val backgroundLayout: RelativeLayout = view.findViewById(R.id.homeItemCardAdActivityRoot)
    /**
     * Resolved once per holder from the dimension resource, not on every bind.
     */
    private val cornerRadius = itemView.context.dimen(R.dimen.pt_25)

    override fun bind(data: LessonCard) {
        backgroundLayout.roundBac("#33ffffff", cornerRadius)
        titleView.text = data.title
        desView.text = data.content
        imageView.loadNormal(data.imageUrl, R.drawable.home_image_holder)
        val originalPriceText = data.originalPrice
        // The check is on the raw string, so for example "199" shows as "原价199元" struck through,
        // while null, "" or exactly "0" hide the view; "0.00" would still be shown.
        if (!originalPriceText.isNullOrEmpty() && originalPriceText != "0") {
            originalPriceView.text = "原价${data.originalPrice}元"
            originalPriceView.visibility = View.VISIBLE
            // This assignment adds strike-through to the paint's existing flags, rather
            // than replacing them.
            originalPriceView.paint.flags = originalPriceView.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            originalPriceView.GONE()
        }
        // The sell price is put after the yuan sign exactly as given, with no formatting or empty
        // check.
        sellPriceView.text = "¥${data.sellPrice}"
        buttonView.text = data.buttonTitle
    }
}
