/*
 * Provides a promotion card that inflates view_user_info_promotion into itself and is filled by
 * assigning promotion. The setter writes the title, number and icon, then rebuilds the content
 * frame with at most two item views inflated from view_user_info_type2. Each item's colours depend
 * on its type string. Clicks open a web page through openWebActivity: the header goes to the
 * promotion's url, an item goes to its url, and an item's button goes to its buttonUrl. Every one
 * of these also passes the landscape flag.
 */
package com.dratavia.abc.set.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.R
import com.dratavia.abc.bean.Promotion
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.view.DrawableTextView
import com.dratavia.module.basic.view.RoundTextView

class UserInfoPromotion @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Assigning null only stores it and leaves the previously bound views on screen; the header
     * click then does nothing.
     */
    var promotion: Promotion? = null
        set(value) {
            field = value
            if (value != null) {
                findViewById<TextView>(R.id.setPromotionTitle).text = value.title
                findViewById<DrawableTextView>(R.id.setPromotionNumber).text = value.text
                findViewById<ImageView>(R.id.setPromotionImage).loadNormal(value.icon)
                // Clearing first keeps items from piling up when promotion is assigned more than
                // once.
                findViewById<FrameLayout>(R.id.setPromotionContent).removeAllViews()
                // Null items adds nothing. With three items, indices 0 and 1 are inflated and
                // index 2 reaches the return, which leaves the whole setter because forEachIndexed
                // is inline. Later items are therefore never visited.
                value.items?.forEachIndexed { index, item ->
                    if (index <= 1) {
                        // Not attached here (attachToRoot false), because the view is added below
                        // with its own layout params.
                        val itemView: View = LayoutInflater.from(context).inflate(R.layout.view_user_info_type2, findViewById<FrameLayout>(R.id.setPromotionContent), false)
                        itemView.findViewById<ImageView>(R.id.promotionItemImage).loadNormal(item.icon)
                        itemView.findViewById<TextView>(R.id.promotionItemTitle).text = item.description
                        itemView.findViewById<RoundTextView>(R.id.promotionItemButton).text = item.text

                        // Only this exact type gets a solid orange button with white text and a
                        // white arrow. Any other value, including null, gets the orange-text style
                        // with a pt_1 dimension passed to applyBackground.
                        if (item.type == "promotion_big_button_2") {
                            itemView.findViewById<TextView>(R.id.promotionItemTitle).setTextColor(Color.parseColor("#965D15"))
                            itemView.findViewById<RoundTextView>(R.id.promotionItemButton).setTextColor(Color.WHITE)
                            itemView.findViewById<RoundTextView>(R.id.promotionItemButton).applyBackground(Color.parseColor("#FA6400"), null, 0)
                            itemView.findViewById<ImageView>(R.id.promotionItemArrow).setImageResource(R.drawable.user_info_promotion_arrow_white)
                        } else {
                            itemView.findViewById<TextView>(R.id.promotionItemTitle).setTextColor(Color.parseColor("#A55824"))
                            itemView.findViewById<RoundTextView>(R.id.promotionItemButton).setTextColor(Color.parseColor("#FF800E"))
                            itemView.findViewById<RoundTextView>(R.id.promotionItemButton).applyBackground(0, null, context.dimenInt(R.dimen.pt_1))
                            itemView.findViewById<ImageView>(R.id.promotionItemArrow).setImageResource(R.drawable.user_info_promotion_arrow_orange)
                        }
                        findViewById<FrameLayout>(R.id.setPromotionContent).also { parent ->
                            parent.addView(itemView, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
                                // Index 0 keeps FrameLayout's default top-start placement, and
                                // index 1 is pushed to the end edge of the same frame.
                                if (index == 1)
                                    it.gravity = Gravity.END
                            })
                        }
                        // A null url leaves the item tappable with no effect.
                        itemView.onClick {
                            item.url?.let { url -> context.openWebActivity(url, item.landscape) }
                        }
                        itemView.findViewById<RoundTextView>(R.id.promotionItemButton).onClick {
                            item.buttonUrl?.let { url -> context.openWebActivity(url, item.landscape) }
                        }
                    } else
                        return
                }
            }
        }

    /**
     * The header listener reads promotion when it is tapped, so it follows the latest assignment
     * rather than the value at construction.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_user_info_promotion, this, true)
        findViewById<View>(R.id.setPromotionNumberClick).setOnClickListener {
            promotion?.let { promotion ->
                context.openWebActivity(promotion.url, promotion.landscape)
            }
        }
    }
}
