/*
 * Binds a list of ExpendCard items into rows built from home_expend_item. Each row shows an image,
 * two titles, prices, progress and a row of tag labels made at bind time from introList. Data
 * enters only through setCards, which swaps the whole list and redraws every row. Tapping a row
 * hands its card to the itemClick callback given to the constructor. The view holder looks up each
 * child view once, so binding only reassigns content.
 */
package com.dratavia.module.home.expand

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.ExpendCard

class ExpendListAdapter(val itemClick: (ExpendCard) -> Unit) :
    RecyclerView.Adapter<ExpendListAdapter.ExpendListViewHolder>() {
    /**
     * Stays null until setCards runs, and getItemCount reports 0 until then, so nothing is bound
     * before data arrives.
     */
    private var cards: List<ExpendCard>? = null
    override fun getItemCount(): Int {
        return cards?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpendListViewHolder {
        return ExpendListViewHolder(parent.inflateView(R.layout.home_expend_item))
    }

    override fun onBindViewHolder(holder: ExpendListViewHolder, position: Int) {
        // Tag side padding and the gap between tags come from pt_6 and the tag corner radius from
        // pt_4; the row background uses five times that radius, so a radius of 4 gives 20.
        val deftTagH = holder.itemView.context.dimenInt(R.dimen.pt_6)
        val deftTagR = holder.itemView.context.dimen(R.dimen.pt_4)
        // This is set on every bind, before the card lookup, so every recycled row gets the same
        // background.
        holder.background.roundBac("#33ffffff", 5 * deftTagR)
        cards?.get(position)?.let { card ->
            holder.itemView.setOnClickListener {
                itemClick.invoke(card)
            }
            holder.buy.VISIBLE_OR_GONE(card.buySituation == "buy")
            holder.title.text = card.engTitle
            holder.des.text = card.chiTitle
            holder.image.loadNormal(card.imageUrl, R.drawable.home_image_holder)
            holder.sellPrice.text = card.sellPrice
            // A null or empty spellGroupText gives empty text; otherwise a slash is prefixed, so
            // "group" becomes "/group".
            holder.price.text =
                if (card.spellGroupText.isNullOrEmpty()) "" else "/${card.spellGroupText}"
            holder.progress.text = card.learningProgress
            // Recycled rows still hold the previous card's tags, and clearing them first stops
            // tags from piling up across binds.
            holder.desList.removeAllViews()
            card.introList.forEach { desText ->
                val textTag = RoundTextView(holder.desList.context).apply {
                    setPadding(deftTagH, 0, deftTagH, 0)
                    text = desText
                    setTextColor(Color.parseColor("#FF781E"))
                    gravity = Gravity.CENTER_VERTICAL
                    applyBackground(Color.parseColor("#1AFF781E"), deftTagR)
                }
                // Each tag fills the row's height, and its right margin makes the gap to the next
                // tag, including after the last one.
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    setMargins(0, 0, deftTagH, 0)
                }
                holder.desList.addView(textTag, lp)
            }
        }
    }

    class ExpendListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ShapeableImageView = view.findViewById(R.id.homeExpendItemIv)
        val title: TextView = view.findViewById(R.id.homeExpendItemTitle)
        val des: TextView = view.findViewById(R.id.homeExpendItemDes)
        val desList: LinearLayout = view.findViewById(R.id.homeExpendItemDesList)
        val progress: RoundTextView = view.findViewById(R.id.homeExpendItemPro)
        val sellPrice: MoneyView = view.findViewById(R.id.homeExpendItemSellPrice)
        val price: TextView = view.findViewById(R.id.homeExpendItemPrice)
        val background: RelativeLayout = view.findViewById(R.id.homeExpendItemBac)
        val buy: TextView = view.findViewById(R.id.homeExpendItemBuy)
    }

    /**
     * Keeps the given list reference as it is, and notifyDataSetChanged rebinds every row with no
     * per-item animations.
     */
    fun setCards(cards: List<ExpendCard>) {
        this.cards = cards
        this.notifyDataSetChanged()
    }
}
