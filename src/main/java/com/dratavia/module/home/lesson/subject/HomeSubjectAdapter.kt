/*
 * Binds a list of LessonSubjectCard into subject cards showing an image, an optional type icon,
 * two titles and a progress label. A click on a card passes that card to itemClick. The list is
 * replaced as a whole through setItems or emptied through clearItems, and each change triggers a
 * full refresh.
 */
package com.dratavia.module.home.lesson.subject

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimen
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.roundBac
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonSubjectCard
import com.dratavia.module.home.lesson.view.CornerImageView

@SuppressLint("NotifyDataSetChanged")
class HomeSubjectAdapter(val itemClick: (LessonSubjectCard) -> Unit)
    : RecyclerView.Adapter<HomeSubjectAdapter.HomeSubjectViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeSubjectViewHolder {
        // Turning off clipping on the parent lets card content draw beyond each card's bounds.
        parent.clipChildren = false
        return HomeSubjectViewHolder(parent.inflateView(R.layout.home_item_subject_card))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: HomeSubjectViewHolder, position: Int) {
        val context = holder.itemView.context
        val dPT15 = context.dimen(R.dimen.pt_15)
        val dPT20 = context.dimen(R.dimen.pt_20)
        val card = items[position]
        // On a pad the card background is more opaque and has the larger pt_20 corner radius;
        // otherwise it uses pt_15.
        holder.background.roundBac(if (AppSession.isPad()) "#66ffffff" else "#33ffffff"
            , radius = if (AppSession.isPad()) dPT20 else dPT15)
        holder.countText.roundBac("#4d000000")
        holder.image.loadNormal(card.imageUrl, R.drawable.home_image_holder)
        // The type icon is shown and loaded only for types other than "normal"; for "normal" it is
        // gone.
        holder.typeIcon.VISIBLE_OR_GONE("normal" != card.type)
        if ("normal" != card.type) {
            holder.typeIcon.loadNormal(card.tagImgUrl)
        }
        holder.englishTitle.text = card.engTitle
        holder.chineseTitle.text = card.chiTitle
        holder.countText.text = card.learningProgress
        // Set again on each bind, so a recycled view reports the card now bound to it.
        holder.itemView.setOnClickListener { itemClick(card) }
    }

    /**
     * The adapter keeps its own list and copies the elements it is given, so later changes to the
     * caller's list do not affect it.
     */
    private val items = arrayListOf<LessonSubjectCard>()
    fun setItems(list: List<LessonSubjectCard>?) {
        // A null list leaves the current items as they are, while an empty list clears them.
        if (list == null) return
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    class HomeSubjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<CornerImageView>(R.id.homeItemSubjectIV)
        val typeIcon = view.findViewById<ImageView>(R.id.homeItemSubjectType)
        val englishTitle = view.findViewById<TextView>(R.id.homeItemSubjectTitleEN)
        val chineseTitle = view.findViewById<TextView>(R.id.homeItemSubjectTitleCN)
        val countText = view.findViewById<TextView>(R.id.homeItemSubjectCount)
        val background = view.findViewById<ConstraintLayout>(R.id.homeItemSubjectBac)
    }

}
