/*
 * Feeds a RecyclerView with a list of MajorNod entries and picks one of three row layouts from
 * each node's type string: video rows, guidepost rows for "web" or "guidepost", and lesson rows
 * for everything else. setData stores the list and the cid of the current node. onBindViewHolder
 * marks the lesson row whose cid matches as highlighted before binding it, so that row shows its
 * background and pulses. Each bound row also gets a first/middle/last tag and its adapter position
 * under home_tag_index, and passes its node to itemClickListener when tapped. scrollToNode and
 * notifyUnitChanged let callers move to, or refresh, parts of the list already set.
 */
package com.dratavia.module.home.special

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.BasicStarView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.MajorNod

/**
 * itemClickListener receives the node of the tapped row. The listener is set again on every bind,
 * so a recycled row reports its current node.
 */
class HomeNodsAdapter(val itemClickListener: (MajorNod) -> Unit) :
    RecyclerView.Adapter<BaseViewHolder<MajorNod>>() {
    /**
     * Replaced only through setData. An empty list gives zero rows.
     */
    private var nodes: List<MajorNod> = emptyList()
    /**
     * Compared with each node's cid while binding. The empty default matches only nodes whose cid
     * is also empty.
     */
    private var currentCid = ""
    /**
     * Lesson row whose colours and tag icon depend on whether the lesson is locked or finished,
     * and which pulses when highlighted. setHighlighted must be called before bind, because bind
     * reads the flag.
     */
    class LessonViewHolder(view: View) : BaseViewHolder<MajorNod>(view) {
        private val smallImage = view.findViewById<ImageView>(R.id.homeKetItemLessonSmallImage)
        private val titleView = view.findViewById<TextView>(R.id.homeKetItemLessonTitle)
        private val tagView = view.findViewById<TextView>(R.id.homeKetItemLessonTag)
        private val moreInfoView = view.findViewById<TextView>(R.id.homeKetItemLessonMoreInfo)
        private val starView = view.findViewById<BasicStarView>(R.id.homeKetItemLessonStar)
        private val tvImage = view.findViewById<ImageView>(R.id.homeKetItemLessonTV)
        private val background = view.findViewById<View>(R.id.homeKetItemLesson)
        private val tvImageDuplicate = view.findViewById<ImageView>(R.id.homeKetItemLessonTV)
        private val group = view.findViewById<RelativeLayout>(R.id.homeKetItemLessonGroup)
        /**
         * Scales the group from 100% to 105% and back around its own centre (pivot type 1 with 0.5
         * on both axes), 650 ms each way, reversing forever until clearAnimation is called.
         */
        private val pulseAnimation = ScaleAnimation(1.0f,1.05f,1.0f,1.05f,1,0.5f,1,0.5f).apply {
            duration = 650
            repeatCount = ScaleAnimation.INFINITE
            repeatMode = ScaleAnimation.REVERSE
        }
        private var highlighted = false

        fun setHighlighted(highlighted:Boolean) {
            this.highlighted = highlighted
        }

        override fun bind(data: MajorNod) {
            val detail = data.detail
            // A node without detail gives a blank row: texts cleared, zero stars, image and
            // background hidden, and any running pulse stopped so a recycled highlighted row does
            // not keep animating.
            if (null == detail) {
                titleView.text = ""
                tagView.text = ""
                moreInfoView.text = ""
                starView.setStars(0)
                smallImage.GONE()
                background.GONE()
                group.clearAnimation()
            } else {
                val type = data.detail?.type ?: ""
                // Only the exact type "lockLesson" counts as locked. A null type falls back to ""
                // and so takes the unlocked branch.
                val isLock = type == "lockLesson"
                // Locked rows dim the title to 0.8 alpha and use the third tag drawable. Unlocked
                // rows use the first drawable and the blue colour string when finishFlg is true,
                // and the second drawable otherwise, which includes a null finishFlg.
                if(isLock){
                    titleView.alpha=0.8f
                    titleView.setTextColor(Color.parseColor("#DA7425"))
                    tagView.setTextColor(Color.parseColor("#DA7425"))
                    tvImage.setImageResource(R.drawable.home_ket_item_lesson_3)
                }else{
                    titleView.alpha =1.0f
                    if (data.detail?.finishFlg==true){
                        titleView.setTextColor(Color.parseColor("#0381AA"))
                        tagView.setTextColor(Color.parseColor("#0381AA"))
                        tvImage.setImageResource(R.drawable.home_ket_item_lesson_1)
                    }else{
                        titleView.setTextColor(Color.parseColor("#DA7425"))
                        tagView.setTextColor(Color.parseColor("#DA7425"))
                        tvImage.setImageResource(R.drawable.home_ket_item_lesson_2)
                    }
                }
                // The small image is shown only for locked lessons and is loaded only then, so
                // unlocked rows never fetch lockImgUrl.
                smallImage.VISIBLE_OR_GONE(isLock)
                if (isLock) {
                    smallImage.loadNormal(data.detail?.lockImgUrl)
                }
                titleView.text = data.detail?.title ?: ""
                tagView.text = data.detail?.lessonTag ?: ""
                moreInfoView.text = data.detail?.lessonMoreInfo ?: ""
                // A null lessonTag hides the tag view, while an empty string keeps it visible with
                // no text.
                tagView.VISIBLE_OR_GONE(data.detail?.lessonTag != null)
                starView.setStars(data.detail?.lessonStars ?: 0)
                // A highlighted row shows the background and starts the pulse. Otherwise the
                // animation is cleared, so a recycled row stops pulsing.
                background.VISIBLE_OR_GONE(highlighted)
                if (highlighted) {
                    group.startAnimation(pulseAnimation)
                } else {
                    group.clearAnimation()
                }
            }
        }
    }

    /**
     * Guidepost row used for both "web" and "guidepost" nodes. Without detail it falls back to the
     * circular placeholder image and blank texts.
     */
    class GuidPostViewHolder(view: View) : BaseViewHolder<MajorNod>(view) {

        private val imageView = view.findViewById<ImageView>(R.id.homeKetItemGuidImage)
        private val titleView = view.findViewById<AppCompatTextView>(R.id.homeKetItemGuidTitle)
        private val tagView = view.findViewById<TextView>(R.id.homeKetItemGuidTag)

        override fun bind(data: MajorNod) {
            val detail = data.detail
            if (null == detail) {
                imageView.setImageResource(R.drawable.home_image_holder_circle)
                titleView.text = ""
                tagView.text = ""
            } else {
                titleView.text = data.detail?.title ?: ""
                imageView.loadNormal(data.detail?.imageUrl)
                tagView.text = data.detail?.unitTag ?: ""
            }
        }

    }

    /**
     * Video row. Without detail it shows the rectangular placeholder, which is also passed to
     * loadNormal for the loaded case.
     */
    class VideoViewHolder(view: View) : BaseViewHolder<MajorNod>(view) {
        private val titleView = view.findViewById<TextView>(R.id.homeKetItemVideoTitle)
        private val imageView = view.findViewById<ImageView>(R.id.homeKetItemVideoImage)
        private val tvView = view.findViewById<ImageView>(R.id.homeKetItemVideoTV)

        override fun bind(data: MajorNod) {
            val detail = data.detail
            if (null==detail){
                titleView.text = ""
                imageView.setImageResource(R.drawable.home_image_holder)
            }else{
                titleView.text = data.detail?.title ?: ""
                imageView.loadNormal(data.detail?.imageUrl, R.drawable.home_image_holder)
            }
        }

    }

    override fun getItemCount(): Int {
        return nodes.size
    }

    /**
     * Maps node.type to a view type: "video" gives 1, "web" or "guidepost" gives 3, and any other
     * value gives 0 (the lesson layout). onCreateViewHolder must use the same numbers.
     */
    override fun getItemViewType(position: Int): Int {
        val node = nodes[position]

        return when (node.type) {
            "video" -> 1
            "web", "guidepost" -> 3
            else -> 0
        }
    }

    /**
     * Any view type other than 1 or 3 builds a lesson row, which matches the else branch of
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<MajorNod> {
        return when (viewType) {
            1 -> VideoViewHolder(parent.inflateView(R.layout.home_ket_item_video))
            3 -> GuidPostViewHolder(parent.inflateView(R.layout.home_ket_item_guid))
            else -> LessonViewHolder(parent.inflateView(R.layout.home_ket_item_lesson))
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<MajorNod>, position: Int) {
        val item = nodes[position]
        // The highlight is set before bind because LessonViewHolder.bind reads it. The other
        // holders have no highlight.
        if (holder is LessonViewHolder) {
            holder.setHighlighted(currentCid == item.cid)
        }
        holder.bind(item)
        // 位置标记：0 为首项，2 为末项，其余为 1
        holder.itemView.tag = if (item.index == 0) 0 else if (item.index == item.size - 1) 2 else 1
        // The adapter position is kept under its own key, apart from the plain first/middle/last
        // tag. For example, a one-node list with index 0 gets tag 0, because the first check wins.
        holder.itemView.setTag(R.id.home_tag_index, position)
        // The lambda captures this bind's item, so rebinding a recycled view replaces it with the
        // new node.
        holder.itemView.setOnClickListener {
            itemClickListener(item)
        }
    }

    /**
     * currentCid is stored before the equality check, but only a different, non-null list triggers
     * notifyDataSetChanged. With an equal list or null, the new cid takes effect only when rows
     * are next bound, and a null list keeps the previous nodes.
     */
    fun setData(nodes: List<MajorNod>?, currentCid: String) {
        this.currentCid = currentCid
        if (this.nodes == nodes) return
        if (null != nodes) {
            this.nodes = nodes
            notifyDataSetChanged()
        }
    }

    /**
     * When the target lies outside the visible rows, the scroll aims half the visible span beyond
     * it. Example: first 10 and last 16 give gap 3, so index 4 scrolls to 1, index 20 to 23, and
     * index 12 to 12. A negative target is clamped to 0. With check false the position is computed
     * but no scroll happens. The method returns index unchanged, or 0 without a
     * LinearLayoutManager.
     */
    fun scrollToNode(recyclerView: RecyclerView?, index: Int, smooth: Boolean = false, check: Boolean = true): Int {
        if (recyclerView?.layoutManager is LinearLayoutManager) {
            val layout = recyclerView.layoutManager as LinearLayoutManager
            var position = index
            val first = layout.findFirstVisibleItemPosition()
            val last = layout.findLastVisibleItemPosition()
            val gap = (last - first) / 2
            if (index < first) {
                position = index - gap
            } else if (index > last) {
                position = index + gap
            }
            if (position < 0) position = 0
            if (check) {
                if (smooth) {
                    recyclerView?.smoothScrollToPosition(position)
                } else {
                    recyclerView?.scrollToPosition(position)
                }
            }
            return index
        }
        return 0
    }

    /**
     * Finds the first node whose unit equals the pair's first value and notifies the pair's second
     * value as an item count from there. It then also notifies the whole data set. A null pair
     * does nothing.
     */
    fun notifyUnitChanged(odlRange: Pair<Int, Int>?) {
        if (null != odlRange) {
            val startIndex = nodes.indexOfFirst { it.unit == odlRange.first }
            notifyItemRangeChanged(startIndex, odlRange.second)
            notifyDataSetChanged()
        }
    }
}
