/*
 * Shows lesson cards in a RecyclerView with sticky date headers that group cards by headId. Each
 * card's type string maps to a view-type number, and createItemViewHolder turns that number into a
 * holder. Binding calls the holder's bind method and sends ad show and click events on
 * GlobalScope. The first replaceCards swaps the whole list and starts a one-second ticker over the
 * show cards. The second replaceCards patches cards that have a matching cardNO. Headers display
 * dateTitle with the background set through setStickyColor.
 */
package com.dratavia.module.home.lesson.course

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.LessonCard
import com.dratavia.module.home.lesson.viewholder.CourseCardActivityViewHolder
import com.dratavia.module.home.lesson.viewholder.CourseCardAdActivityViewHolder
import com.dratavia.module.home.lesson.viewholder.CourseCardLessonViewHolder
import com.dratavia.module.home.lesson.viewholder.CourseCardShowViewHolder
import com.dratavia.module.home.lesson.viewholder.CourseCardThemeViewHolder
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LessonCourseAdapter(
    val itemClick: (card: LessonCard) -> Unit,
    private val needUpdate: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Starts at 0 and is applied only when a header is bound, so headers already on screen keep
     * their old color until they are rebound.
     */
    private var stickyColor: Int = 0

    /**
     * Only the replaceCards overload that takes a callback sets this, and it can be read from
     * outside so the owner can cancel the ticker.
     */
    var refreshJob: Job? = null
        private set
    /** The show cards' countdowns run here; the fragment cancels them when its view goes. */
    val countdownScope = MainScope()
    /**
     * Supplies the item count, the view types and the header ids. The first replaceCards replaces
     * this list, and the second replaceCards edits it in place.
     */
    private var cards = mutableListOf<LessonCard>()
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createItemViewHolder builds every item holder as a
        // BaseViewHolder<LessonCard>.
        bindItemViewHolder(holder as BaseViewHolder<LessonCard>, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemViewHolder(parent, viewType)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHeaderViewHolder(holder as CourseCardStickyViewHolder, position)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return createHeaderViewHolder(parent)
    }

    fun setStickyColor(color: Int) {
        stickyColor = color
    }

    /**
     * The viewType values come from getItemViewType. Both 0 and 2 ("notice") fall to the else
     * branch. Only show cards receive needUpdate and countdownScope.
     */
    fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<LessonCard> {
        return when (viewType) {
            1 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.home_item_card_lesson, parent, false)
                CourseCardLessonViewHolder(view)
            }
            3 -> {
                CourseCardShowViewHolder(parent.inflateView(R.layout.home_item_card_show), needUpdate, countdownScope)
            }
            4 -> {
                CourseCardThemeViewHolder(parent.inflateView(R.layout.home_item_card_theme))
            }
            5 -> {
                CourseCardAdActivityViewHolder(parent.inflateView(R.layout.home_item_card_ad_activity))
            }
            else -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.home_item_lesson_normal, parent, false)
                CourseCardActivityViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    /**
     * For example, "themeLesson" maps to 4 and then to CourseCardThemeViewHolder, and an unknown
     * type maps to 0 and then to the normal lesson layout.
     */
    override fun getItemViewType(position: Int): Int {
        return when (cards[position].type) {
            "lesson" -> 1
            "notice" -> 2
            "themeLesson" -> 4
            "show" -> 3
            "adActivity" -> 5
            else -> 0
        }
    }


    //region 绑定视图
    fun bindItemViewHolder(holder: BaseViewHolder<LessonCard>, position: Int) {
        val card = cards[position]
        holder.bind(card)
        // The show event is sent on every bind, so a card that is scrolled back into view is
        // traced again.
        if (!card.adId.isNullOrEmpty()) {
            GlobalScope.launch {
                EventTracker.trace(
                    "card_show",
                    card.adId,
                    card.pageUrl
                )
            }
        }
        // The listener captures the card from this bind, so a recycled holder reports the card it
        // currently shows.
        holder.itemView.onClick {
            itemClick(card)
            if (!card.adId.isNullOrEmpty()) {
                GlobalScope.launch {
                    EventTracker.trace(
                        "card_click",
                        card.adId,
                        card.pageUrl
                    )
                }
            }
        }

    }

    /**
     * Adjacent cards that share a headId are drawn under one sticky header.
     */
    override fun getHeaderId(position: Int): Long {
        return cards[position].headId
    }

    fun createHeaderViewHolder(parent: ViewGroup): CourseCardStickyViewHolder {
        return CourseCardStickyViewHolder(parent.inflateView(R.layout.home_course_time))
    }

    fun bindHeaderViewHolder(holder: CourseCardStickyViewHolder?, position: Int) {
        holder?.apply {
            dateView?.text = cards[position].dateTitle
            dateView?.applyBackground(stickyColor)
        }

    }

    class CourseCardStickyViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        val dateView = view.findViewById<RoundTextView>(R.id.homeCourseTime)
    }

    fun replaceCards(list: List<LessonCard>?, needRefresh: () -> Unit) {
        if (list != null) {
            // Copies the list into a new mutable list, so the in-place edits made by the second
            // replaceCards leave the caller's list alone.
            this.cards = list.toMutableList()
            this.notifyDataSetChanged()
            // The previous ticker is cancelled before a new one starts, so only one ticker runs
            // over the current show cards.
            refreshJob?.cancel()
            val showCards = cards.filter { it.type == "show" }
            if (showCards.isNotEmpty()) {
                // Runs on GlobalScope until cancelled by the next replaceCards or when the
                // fragment's view goes, so needRefresh is called off the main thread. It fires on
                // every one-second tick, once for each show card whose startTime is below
                // systemTime.
                refreshJob = GlobalScope.launch {
                    while (isActive) {
                        showCards.forEach {
                            // With startTime 100 and systemTime 98, the ticks raise systemTime to
                            // 99, then 100, then 101. From the fourth tick on, needRefresh is
                            // called every second.
                            if (it.startTime < it.systemTime) {
                                needRefresh()
                            } else {
                                it.systemTime++
                            }
                        }
                        delay(1000)
                    }
                }
            }

        }
    }

    /**
     * Cards with no matching cardNO are skipped, a null list does nothing, and the ticker is left
     * unchanged.
     */
    fun replaceCards(cards: List<LessonCard>?) {
        cards?.forEach {
            val index = this.cards.indexOfFirst { c -> c.cardNO == it.cardNO }
            if (index > -1) {
                val old = this.cards[index]
                // The incoming card takes over the old dateTitle and headId, so its header
                // grouping stays the same even though the object is new.
                it.dateTitle = old.dateTitle
                it.headId = old.headId
                this.cards[index] = it
                this.notifyItemChanged(index)
            }
        }
    }

    fun isLastInGroup(position: Int): Boolean {
        // The position must be below itemCount - 1, because the card after it is read.
        return cards[position].headId != cards[position + 1].headId
    }

    //endregion

    companion object

}
