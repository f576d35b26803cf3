/*
 * Shows an Activity's title, selling price and an optional struck-through original price. The
 * views come from a layout inflated into this view in the constructor. Where the selling price
 * sits depends on whether an original price is present.
 */
package com.dratavia.module.home.lesson.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.Activity
import com.dratavia.module.home.ext.ExRelativeLayout
import kotlinx.android.synthetic.main.home_price_view_layout.view.*

class PriceView : ExRelativeLayout {
    val TAG = "PriceView"

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        View.inflate(context, R.layout.home_price_view_layout, this)

    }

    @SuppressLint("SetTextI18n")
    fun bindActivity(activity: Activity?) {
        // A null activity leaves the views as they were.
        if (activity != null) {
            // The image types show mark, the two plain types show title, and any other type keeps
            // the previous title.
            if (activity.type == "activityWithBigImage" || activity.type == "activityWithImage") {
                PriceTitle.text = activity.mark
            } else if (activity.type == "activity" || activity.type == "activityWithCountDown") {
                PriceTitle.text = activity.title
            }

            YearLyPriceActual.text = activity.sellPrice.toString()
            // A missing original price counts as 0, which hides the ticket price.
            val ticket = activity.originalPrice ?: 0
            // Without an original price, the selling price is pinned to the right edge with a
            // pt_16 margin; otherwise passing 0 to addRule removes that rule.
            if (ticket == 0) {
                PriceTicket.visibility = View.GONE
                val params = YearLyPriceActual.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                params.rightMargin = context.dimenInt(R.dimen.pt_16)
                YearLyPriceActual.layoutParams = params
            } else {
                PriceTicket.visibility = View.VISIBLE
                val params = YearLyPriceActual.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                YearLyPriceActual.layoutParams = params
                PriceTicket.text = "¥${ticket}"
                // The flags are OR-ed, so existing paint flags stay and strike-through is added.
                PriceTicket.paint.flags = PriceTicket.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }
    }
}
