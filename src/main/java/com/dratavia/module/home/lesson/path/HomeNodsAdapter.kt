/*
 * Shows a RecyclerView list of MajorNod entries, choosing one of four holder classes from each
 * nod's type string. The caller supplies the list and the cid of the current lesson through
 * setNods. bindNod marks the LessonViewHolder whose cid matches as playing before it binds, and
 * that holder then runs a looping Lottie animation. Each holder falls back to placeholders when
 * detail is null. scrollToCourse finds the nod built from a CoursePosition and scrolls toward it,
 * and a tap on any row passes its nod to itemClick.
 */
package com.dratavia.module.home.lesson.path

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.dratavia.core.AppSession
import com.dratavia.abc.bean.CoursePosition
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.module.basic.BaseViewHolder
import com.dratavia.module.basic.extension.inflateView
import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.loadResourceCircle
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.BasicStarView
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.MajorNod

typealias NodItemClick = (MajorNod) -> Unit

class HomeNodsAdapter(val itemClick: NodItemClick) : RecyclerView.Adapter<BaseViewHolder<MajorNod>>() {

    /**
     * Starts empty and is replaced only by a non-null list in setNods.
     */
    private var nods = listOf<MajorNod>()
    /**
     * Compared with each nod's cid at bind time to decide which lesson row plays its animation.
     */
    private var currentCid = ""

    /**
     * These numbers must match the branches in createHolder; any unlisted type, including a
     * lesson, maps to 0.
     */
    override fun getItemViewType(position: Int): Int = when (nods[position].type) {
        "web" -> 2
        "video" -> 1
        "guidepost" -> 3
        else -> 0
    }

    fun bindNod(holderNod: BaseViewHolder<MajorNod>, position: Int) {
        val itemNod = nods[position]

        // setPlaying has to run before bind, because bind reads the flag; recycled holders get the
        // flag reset on every bind.
        if (holderNod is LessonViewHolder) {
            holderNod.setPlaying(currentCid == itemNod.cid)
        }
        holderNod.bind(itemNod)
        // The listener is set again on each bind, so a recycled view always reports the nod it
        // currently shows.
        holderNod.itemView.setOnClickListener { itemClick(itemNod) }
    }

    override fun getItemCount() = nods.size

    fun setNods(nods: List<MajorNod>?, currentCid: String) {
        // Stored before the equality check, so a new current cid takes effect at the next bind
        // even when the list itself is unchanged.
        this.currentCid = currentCid
        // List equality compares the elements, so an equal list skips the full refresh.
        if (this.nods == nods) {
            return
        }
        // A null list leaves the previous list in place.
        nods?.let {
            this.nods = it
            notifyDataSetChanged()
        }
    }

    fun notifyUnitRangeChanged(range: Pair<Int, Int>?) {
        range?.let {
            // range.first is a unit number and range.second is passed as the item count, starting
            // at the first nod of that unit.
            val startIndex = nods.indexOfFirst { it.unit == range.first }
            notifyItemRangeChanged(startIndex, range.second)
            notifyDataSetChanged()
        }
    }

    /**
     * Returns the target index even when move is false, -1 if no nod matches, and 0 without
     * touching the view when the layout manager is not a LinearLayoutManager.
     */
    fun scrollToCourse(recyclerView: RecyclerView?, position: CoursePosition, smooth: Boolean = false, move: Boolean = true): Int {
        val lm = recyclerView?.layoutManager as? LinearLayoutManager ?: return 0
        // The cid is matched in the form level_unit_lesson; for example, level 2, unit 3 and
        // lesson 4 give "2_3_4".
        val targetIndex = nods.indexOfFirst { it.unit == position.unit && it.cid == "${position.level}_${position.unit}_${position.lesson}" }
        val firstIndex = lm.findFirstVisibleItemPosition()
        val lastIndex = lm.findLastVisibleItemPosition()
        // Example: with items 10 to 20 visible, half is 5. A target of 3 gives -2, which is
        // clamped to 0, a target of 30 gives 35, and a target of 15 stays at 15.
        val half = (lastIndex - firstIndex) / 2
        // The aim point is offset half a visible span beyond the target in the scroll direction. A
        // target of -1 is below firstIndex and ends up clamped to 0.
        val scrollTo = if (targetIndex < firstIndex) {
            targetIndex - half
        } else if (targetIndex > lastIndex) {
            targetIndex + half
        } else {
            targetIndex
        }
        if (move) {
            if (smooth) {
                recyclerView?.smoothScrollToPosition(if (scrollTo < 0) 0 else scrollTo)
            } else {
                recyclerView?.scrollToPosition(if (scrollTo < 0) 0 else scrollTo)
            }
        }
        return targetIndex
    }

    /**
     * Any view type other than 1, 2 or 3 gets the lesson layout.
     */
    fun createHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<MajorNod> = when (viewType) {
        1 -> VideoViewHolder(parent.inflateView(R.layout.home_item_major_video))
        2 -> WebViewHolder(parent.inflateView(R.layout.home_item_major_web))
        3 -> GuidPostViewHolder(parent.inflateView(R.layout.home_item_major_guid))
        else -> LessonViewHolder(parent.inflateView(R.layout.home_item_major_lesson))
    }

    override fun onBindViewHolder(holder: BaseViewHolder<MajorNod>, position: Int) = bindNod(holder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<MajorNod> = createHolder(parent, viewType)

    class GuidPostViewHolder(itemView: View) : BaseViewHolder<MajorNod>(itemView) {
        private val imageView = itemView.findViewById<ImageView>(R.id.homeItemNodGuidIV)
        private val unitView = itemView.findViewById<TextView>(R.id.homeItemNodGuidUnit)
        private val titleView = itemView.findViewById<TextView>(R.id.homeItemNodGuidTitle)

        override fun bind(data: MajorNod) {
            // Holders are reused, so every field is cleared here to keep old content from showing.
            if (data.detail == null) {
                imageView.loadResourceCircle(R.drawable.home_image_holder)
                titleView.text = ""
                unitView.text = ""
            } else {
                data.detail?.let {
                    // The top padding for the title depends on realLevel, with a separate
                    // dimension for each of levels 0 to 3 and pt_90 for every other value.
                    titleView.setPadding(0, titleView.context.dimenInt(when (data.realLevel) {
                        0 -> R.dimen.pt_84
                        1 -> R.dimen.pt_99
                        2 -> R.dimen.pt_91
                        3 -> R.dimen.pt_112
                        else -> R.dimen.pt_90
                    }), 0, 0)
                    titleView.text = it.title
                    unitView.text = it.imgInfo
                    imageView.loadNormal(it.imageUrl)
                }
            }
        }
    }

    class LessonViewHolder(itemView: View) : BaseViewHolder<MajorNod>(itemView) {

        private val lessonImage = itemView.findViewById<ImageView>(R.id.homeItemNodLessonIV)
        private val lockImage = itemView.findViewById<ImageView>(R.id.homeItemNodLessonLockIV)
        private val titleView = itemView.findViewById<TextView>(R.id.homeItemNodLessonTitle)
        private val starView = itemView.findViewById<BasicStarView>(R.id.homeItemNodLessonStar)
        private val lottieView = itemView.findViewById<LottieAnimationView>(R.id.homeItemNodLessonLottie)
        /**
         * This view is nullable and only used through safe calls, so a layout without it still
         * binds.
         */
        private val headTag = itemView.findViewById<RoundTextView?>(R.id.homeItemNodLessonHead)
        private var playing: Boolean = false
        /**
         * Counts the entries under the "path" asset folder whose names contain "lesson_"; this
         * runs once per holder when it is created, and the count is 0 if listing returns null.
         */
        private val lessonCount: Int = itemView.context.assets.list("path")?.count { it.contains("lesson_") } ?: 0

        init {
            // On non-pad devices the animation is raised by pt_31 through a negative top margin.
            // The cast requires the view to sit in a RelativeLayout.
            if (!AppSession.isPad()) {
                val scale = itemView.context.dimenInt(R.dimen.pt_31)
                val params = lottieView.layoutParams as RelativeLayout.LayoutParams
                params.setMargins(0, -scale, 0, 0)
                lottieView.layoutParams = params
            }
        }

        fun setPlaying(isPlaying: Boolean) {
            this.playing = isPlaying
        }

        override fun bind(data: MajorNod) {
            // An empty detail hides the stars, lock, animation and tag, and clears the running
            // animation.
            if (data.detail == null) {
                lessonImage.loadResourceCircle(R.drawable.home_image_holder)
                titleView.text = ""
                starView.GONE()
                lockImage.GONE()
                lottieView.clearAnimation()
                lottieView.GONE()
                headTag?.GONE()
            } else {
                data.detail?.let {
                    lessonImage.loadCircle(it.imageUrl, R.drawable.home_image_holder_circle)
                    lockImage.VISIBLE_OR_GONE("lockLesson" == it.type)
                    if ("lockLesson" == it.type) {
                        lockImage.loadNormal(it.lockImgUrl)
                    }
                    titleView.text = it.title
                    val playedLesson = "learnedLesson" == it.type
                    // Stars show only for learned lessons that have a star value; setStars still
                    // gets 0 when the value is null.
                    starView.VISIBLE_OR_GONE(playedLesson && it.lessonStars != null)
                    starView.setStars(it.lessonStars ?: 0)

                    if (playing) {
                        lottieView.VISIBLE()
                        lottieView.repeatCount = LottieDrawable.INFINITE
                        lottieView.repeatMode = LottieDrawable.RESTART
                        // 没有对应关卡的动画资源时使用 lesson_2
                        var level = 2
                        // The user's level is used only if it is below lessonCount, and 2 is used
                        // otherwise. For example, with lessonCount 3, level 1 gives lesson_1 and
                        // level 5 gives lesson_2; with no user, the level falls back to 2.
                        if ((AppSession.getUser()?.course_position?.level ?: 0) < lessonCount) {
                            level = AppSession.getUser()?.course_position?.level ?: 2
                        }
                        lottieView.imageAssetsFolder = "path/lesson_$level/images"
                        // The images folder and the JSON file must come from the same lesson_
                        // folder; pads use a separate data file.
                        val dataJson = if (AppSession.isPad()) "/data_2.json" else "/data.json"
                        lottieView.setAnimation("path/lesson_$level$dataJson")
                        lottieView.speed = if (level == 1) 2f else 1f
                        // playAnimation is queued with post so it runs after the current binding
                        // pass.
                        lottieView.post {
                            lottieView.playAnimation()
                        }
                    } else {

                        lottieView.clearAnimation()
                        lottieView.GONE()
                    }
                    val tag = it.lessonTag
                    // An empty or null tag hides the label and clears its text.
                    headTag?.VISIBLE_OR_GONE(!tag.isNullOrEmpty())
                    headTag?.text = tag ?: ""
                }
            }
        }
    }

    class WebViewHolder(itemView: View) : BaseViewHolder<MajorNod>(itemView) {
        private val imageView = itemView.findViewById<ImageView>(R.id.homeItemWebIV)
        private val titleView = itemView.findViewById<TextView>(R.id.homeItemWebTitle)

        override fun bind(data: MajorNod) {
            // The image is reset to a placeholder so a recycled row does not keep the previous
            // nod's picture.
            if (data.detail == null) {
                titleView.text = ""
                imageView.loadResourceCircle(R.drawable.home_image_holder)
            } else {
                data.detail?.let {
                    imageView.loadNormal(it.imageUrl, R.drawable.home_image_holder_circle)
                    titleView.text = it.title
                }
            }
        }
    }

    class VideoViewHolder(itemView: View) : BaseViewHolder<MajorNod>(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.homeMajorVideoTitle)
        private val imageView = itemView.findViewById<ImageView>(R.id.homeMajorVideoIV)
        private val desView = itemView.findViewById<TextView>(R.id.homeMajorVideoDes)

        override fun bind(data: MajorNod) {
            if (data.detail == null) {
                titleView.text = ""
                // The video row uses a plain white image rather than the placeholder drawable
                // while detail is missing.
                imageView.setImageDrawable(ColorDrawable(Color.WHITE))
                desView.text = ""
            } else {
                data.detail?.let {
                    titleView.text = it.title
                    desView.text = it.videoName
                    imageView.loadNormal(it.imageUrl, R.drawable.home_image_holder)
                }
            }
        }
    }
}
