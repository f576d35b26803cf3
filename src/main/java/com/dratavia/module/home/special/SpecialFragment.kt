/*
 * Shows a scrollable list of course nodes for one level over two background image lists that
 * scroll more slowly behind it, plus buttons for choosing a level, jumping to the current node,
 * adding a teacher and buying. Changes to levelLiveData restyle the screen through
 * applyLevelConfig and are handed to viewModel.bindLevel. The nodes LiveData fills nodeAdapter and
 * scrolls to the node whose cid matches currentCid. The user observer decides which level to post.
 * The private fields userId, forceScroll, currentLevel, paused and tabImage carry state between
 * these observers, the click handlers and the lifecycle callbacks.
 */
package com.dratavia.module.home.special

import android.content.Intent
import com.dratavia.module.basic.BasicMarker
import android.graphics.Bitmap
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.Bitmap.Config.RGB_565
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.startActivityForResult
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.HomeClickHelper
import com.dratavia.module.home.R
import com.dratavia.module.home.lesson.path.CoursePathViewModel
import com.dratavia.module.home.lesson.path.ImageRecyclerView
import kotlin.math.roundToInt

@BindPath(name = "main/special")
class SpecialFragment : BaseFragment<BasicActionCallback, CoursePathViewModel>() {

    /**
     * A logged-in user's click is passed to HomeClickHelper only when viewModel.pendingCount() is
     * zero or below; otherwise the click is dropped with no feedback. A logged-out user gets a
     * LOGIN action through the parent activity.
     */
    val nodeAdapter = HomeNodsAdapter { nod ->
        if (AppSession.isLogin()) {
            if (viewModel.pendingCount() <= 0) {
                HomeClickHelper.handleMajorNodClick(
                    nod,
                    parentActivity,
                    this
                )
            }
        } else {
            parentActivity?.handleClickAction(ClickAction(null, ActionType.LOGIN, false, null))
        }
    }

    override fun getLayoutId(): Int = R.layout.home_fragment_special

    override fun createViewModel(): CoursePathViewModel =
        ViewModelProvider(this).get(CoursePathViewModel::class.java)

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.homeKetNode).apply {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // When scrolling stops, the first visible adapter position is reported to the view
                // model. The start of a drag is reported through onScrollDragging.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    when (newState) {
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            val index =
                                (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                            viewModel.markVisibleItem(index)
                        }

                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            viewModel.onScrollDragging()
                        }
                    }
                }

                // Moves the backgrounds for a parallax effect. On pad they move horizontally: with
                // dx = 10, homeKetBac1 moves round(3.33) = 3 and homeKetBac2 moves round(2.5) = 3.
                // On phones they move vertically with integer division: with dy = 7 they move 3
                // and 1, and a dy below 4 leaves homeKetBac2 still.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (AppSession.isPad()) {
                        requireView().findViewById<ImageRecyclerView>(R.id.homeKetBac1)
                            .scrollBy((dx / 3F).roundToInt(), 0)
                        requireView().findViewById<ImageRecyclerView>(R.id.homeKetBac2)
                            .scrollBy((dx / 4F).roundToInt(), 0)
                    } else {
                        requireView().findViewById<ImageRecyclerView>(R.id.homeKetBac1)
                            .scrollBy(0, dy / 2)
                        requireView().findViewById<ImageRecyclerView>(R.id.homeKetBac2)
                            .scrollBy(0, dy / 4)
                    }
                }
            })

            // If the layout has a homeKetGuid view, PadItemDecoration gets that view's x position,
            // read at the moment initView runs. If it does not, the inline zigzag decoration below
            // is used.
            val guid = requireView().findViewById<View?>(R.id.homeKetGuid)
            addItemDecoration(
                if (guid != null) {
                    PadItemDecoration(
                        this@SpecialFragment.context,
                        this@SpecialFragment.resources,
                        guid.x
                    )
                } else {
                    // Sets a staggered layout. Even positions get no left offset and odd positions
                    // are pushed right by pt_145, so position 1 sits 145pt in. Every item gets
                    // pt_28 above it, and only the last item gets twice that below it. Both sizes
                    // become 0 when there is no context.
                    object : RecyclerView.ItemDecoration() {
                        private val leftSpace = this@SpecialFragment.context?.run { dimenInt(R.dimen.pt_145) } ?: 0
                        private val topSpace = this@SpecialFragment.context?.run { dimenInt(R.dimen.pt_28) } ?: 0
                        override fun getItemOffsets(
                            outRect: Rect,
                            view: View,
                            parent: RecyclerView,
                            state: RecyclerView.State
                        ) {
                            val pos = parent.getChildAdapterPosition(view)
                            // last is null while the RecyclerView has no adapter, and that case
                            // gets no bottom space.
                            val last = parent.adapter?.let {
                                pos + 1 == it.itemCount
                            }

                            outRect.left = if (pos % 2 == 0) {
                                0
                            } else {
                                leftSpace
                            }
                            outRect.top = topSpace

                            outRect.bottom = if (last == true) {
                                topSpace * 2
                            } else {
                                0
                            }
                        }
                    }
                }
            )
        }
        // Null levels are skipped. For any other level, the backgrounds and images are applied
        // before the level is bound into the view model, using the fragment's nullable view.
        viewModel.levelLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            applyLevelConfig(it)
            viewModel.bindLevel(view, it)
        }

        // applyLevelConfig returns early while majorResources is unset. When the resources arrive
        // later, the config for the level already held is applied again.
        BasicState.majorResources.observe(viewLifecycleOwner) {
            viewModel.levelLiveData.value?.let {
                applyLevelConfig(it)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.homeKetNode).adapter = nodeAdapter

        // If the list is ready, scrolls to the node matching currentCid. The ?: 0 replaces only a
        // null node list; if no cid matches, indexOfFirst gives -1. If the list is not ready, it
        // posts the view model's default level so the level gets loaded again.
        requireView().findViewById<ImageView>(R.id.homeKetPosition).onClick {
            if (viewModel.isNodeListReady()) {
                val index =
                    viewModel.nodes.value?.indexOfFirst { data -> data.cid == viewModel.currentCid() }
                nodeAdapter.scrollToNode(
                    requireView().findViewById<RecyclerView>(R.id.homeKetNode),
                    index ?: 0,
                    true
                )
            } else {
                viewModel.levelLiveData.postValue(viewModel.getDefaultLevel())
            }
        }

        viewModel.detailState.observe(viewLifecycleOwner) {
            nodeAdapter.notifyUnitChanged(it)
        }

        AppSession.getUserLiveData().observe(viewLifecycleOwner) {
            // All user updates are ignored until the policy is initialized.
            if (!AppSession.isPolicyInitialized()) return@observe
            val user = AppSession.getUser()
            if (user == null) {
                viewModel.levelLiveData.postValue(DEFAULT_LEVEL)
                userId = ""
            } else {
                // A "level" argument larger than -1 wins once. Resetting it to -1 stops later user
                // emissions from applying it again.
                val initLevel = arguments?.getInt("level", -1) ?: -1
                if (initLevel != -1) {
                    viewModel.levelLiveData.postValue(initLevel)
                    arguments?.putInt("level", -1)
                } else {
                    val level = it?.ket_course_position?.level ?: DEFAULT_LEVEL
                    // An empty userId means no logged-in user has been handled yet, so the first
                    // emission always posts a level. After that, re-posting is skipped if the
                    // level is unchanged or the account id matches the stored one. The adapter is
                    // refreshed then only if pendingRefresh is set.
                    if (userId.isNotEmpty() && (viewModel.levelLiveData.value == level || userId == AppSession.getDrataviaId())) {
                        if (pendingRefresh) {
                            pendingRefresh = false
                            nodeAdapter.notifyDataSetChanged()
                        }
                    } else {
                        viewModel.levelLiveData.postValue(level)
                    }
                }
                // This must run before userId is overwritten. It is true when the account changed,
                // so the next nodes emission scrolls even if the level is the same.
                forceScroll = userId != AppSession.getDrataviaId()
                userId = AppSession.getDrataviaId()
            }
        }
        // Data reaches the adapter before any scrolling. Scrolling happens only for logged-in
        // users.
        viewModel.nodes.observe(viewLifecycleOwner) { data ->
            nodeAdapter.setData(data, viewModel.currentCid())
            if (data.isNotEmpty()) {
                val index =
                    data.indexOfFirst { it.cid == viewModel.currentCid() }
                if (AppSession.isLogin()) {
                    // The scroll is posted so it runs after the RecyclerView has laid out the new
                    // data. The check flag is true when the last node's realLevel differs from
                    // currentLevel or when forceScroll is set.
                    if (index > 0) {
                        view?.findViewById<RecyclerView?>(R.id.homeKetNode)
                            ?.run {
                                try {
                                    post {
                                        nodeAdapter.scrollToNode(
                                            requireView().findViewById(R.id.homeKetNode),
                                            index,
                                            check = currentLevel != data.last().realLevel || forceScroll
                                        )
                                        forceScroll = false
                                        currentLevel = data.last().realLevel
                                    }
                                } catch (e: IllegalStateException) {
                                    // 忽略
                                }
                            }
                    } else {
                        // If the current node is first or is not found (index 0 or -1), the list
                        // returns to the top and currentLevel is synced right away.
                        requireView().findViewById<RecyclerView>(R.id.homeKetNode).scrollToPosition(0)
                        currentLevel = data.last().realLevel
                    }
                }
                // 延迟 200ms 后同步首个可见项
                view?.findViewById<RecyclerView?>(R.id.homeKetNode)
                    ?.postDelayed({
                        // The view is looked up again because the fragment view may be gone after
                        // 200 ms, in which case nothing is reported.
                        view?.findViewById<RecyclerView?>(R.id.homeKetNode)?.run {
                            (layoutManager as? LinearLayoutManager)?.let {
                                viewModel.markVisibleItem(it.findFirstVisibleItemPosition(), true)
                            }
                        }
                    }, 200)
            }
        }

        // Each banner emission re-binds visibility and click handlers. The teacher click handler
        // is attached even when no addTeacher banner exists. In that case it sends a WEB action
        // with a null URL and landscape set to false.
        viewModel.banner.observe(viewLifecycleOwner) {
            // 添加老师
            val banner = it.banners?.firstOrNull { bannerData ->
                bannerData.type == "addTeacher"
            }
            view?.findViewById<Group?>(R.id.homeKetTeacherGP)?.VISIBLE_OR_GONE(banner != null)
            view?.findViewById<RoundTextView?>(R.id.homeKetTeacher)?.apply {
                onClick {
                    parentActivity?.handleClickAction(
                        ClickAction(
                            banner?.pageUrl, ActionType.WEB, banner?.landscape == true, ""
                        )
                    )
                }
            }

            // The purchase banner controls the visibility of both the homeKetShopGP group and the
            // homeKetShop view. Its picUrl is loaded only when homeKetShop is an ImageView.
            val purchaseBanner = it.banners?.firstOrNull { bannerData ->
                bannerData.type == "ketPurchase"
            }
            view?.findViewById<Group?>(R.id.homeKetShopGP)?.VISIBLE_OR_GONE(purchaseBanner != null)

            val bProfil = purchaseBanner != null
            requireView().findViewById<View>(R.id.homeKetShop).VISIBLE_OR_GONE(bProfil)
            (requireView().findViewById<View?>(R.id.homeKetShop) as? ImageView)?.loadNormal(
                purchaseBanner?.picUrl
            )
            requireView().findViewById<View>(R.id.homeKetShop).onClick {
                parentActivity?.handleClickAction(
                    ClickAction(
                        purchaseBanner?.pageUrl,
                        ActionType.WEB,
                        purchaseBanner?.landscape == true,
                        ""
                    )
                )
            }
        }

        // Opens KetLevelActivity and reads the result. A "level" of -1 means no level was picked.
        // A level different from currentLevel is set synchronously with value, and paused is
        // cleared so onResume does not post the level again. The title is posted even when it is
        // null.
        requireView().findViewById<View>(R.id.homeKetLevel).onClick {
            val activity = requireActivity()
            val intent = Intent(requireActivity(), KetLevelActivity::class.java)
            intent.putArgs(arrayOf())
            activity.startActivityForResult(intent, null, null) { result ->
                val curLevel = result.getIntExtra("level", -1)
                if (curLevel != -1) {
                    if (curLevel != currentLevel) {
                        paused = false
                        viewModel.levelLiveData.value = curLevel
                    }
                }
                viewModel.titleLiveData.postValue(result.getStringExtra("title"))
            }
        }
        if (AppSession.isPad()) {
            // On pad, the title from the level picker is shown in homeKetLevel, provided that view
            // is a TextView.
            viewModel.titleLiveData.observe(viewLifecycleOwner) {
                view?.findViewById<View?>(R.id.homeKetLevel)
                    .let { v -> v as? TextView }?.text = it
            }
        }
    }

    /**
     * Returns without changes if the resources, the level config list, or a config for this exact
     * level is missing. homeKetBac1 always decodes as ARGB_8888. homeKetBac2 uses RGB_565 on
     * phones, which takes two bytes per pixel instead of four and has no alpha.
     */
    private fun applyLevelConfig(level: Int) {
        val ketPathPage = BasicState.majorResources.value?.ketPathPage ?: return
        val levelConfigs = ketPathPage.levelConfigs ?: return
        val config = levelConfigs.find {
            it.level == level
        } ?: return
        val bac1: String? = config.backgroundImage1
        requireView().findViewById<ImageRecyclerView>(R.id.homeKetBac1).loadBackground(
            bac1,
            Bitmap.Config.ARGB_8888,
            level
        )
        val bac2: String? = config.backgroundImage2
        requireView().findViewById<ImageRecyclerView>(R.id.homeKetBac2).loadBackground(
            bac2, run {
                if (AppSession.isPad()) ARGB_8888 else RGB_565
            }, level
        )

        // The tab image is stored in any state but sent to the activity only when the fragment is
        // resumed. onResume sends the stored value otherwise.
        if (AppSession.isPad()) {
            tabImage = config.tabImage
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                parentActivity?.onCurrentUrl(config.tabImage)
            }
        }
        requireView().findViewById<ImageView>(R.id.homeKetPosition).loadNormal(
            config.positionImage
        )
    }

    /**
     * Set in onPause and cleared only by a level-picker result. When set, onResume posts the
     * current level again.
     */
    private var paused = false

    /**
     * Sends the stored tab image to the parent activity and restores the level from the user's
     * course position, or DEFAULT_LEVEL when there is no user. After a pause, it posts the current
     * level again unless that level is -1. A null value is posted as well, and the level observer
     * skips it.
     */
    override fun onResume() {
        super.onResume()
        tabImage?.let {
            parentActivity?.onCurrentUrl(it)
        }
        viewModel.restoreLevel(AppSession.getUser()?.ket_course_position?.level ?: DEFAULT_LEVEL)
        val liveDataValue = viewModel.levelLiveData.value
        // 暂停后恢复时, 重新投递当前等级
        if (liveDataValue != -1 && paused) {
            viewModel.levelLiveData.postValue(liveDataValue)
        }
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    /**
     * Passes the arguments to ImageRecyclerView.loadImage in the same order.
     */
    private fun ImageRecyclerView.loadBackground(url: String?, config: Bitmap.Config, level: Int) {
        loadImage(
            url, config, level
        )
    }

    /**
     * When true, the next user emission that skips re-posting the level calls notifyDataSetChanged
     * and then clears this flag.
     */
    private var pendingRefresh = false

    /**
     * Makes the next posted scroll pass check = true, and is cleared after that scroll runs.
     */
    private var forceScroll = false

    /**
     * Empty until a logged-in user is handled; cleared again when the user logs out.
     */
    private var userId = ""

    private var tabImage: String? = null

    /**
     * realLevel of the last node from the latest scroll handling; -1 before any nodes are seen.
     */
    private var currentLevel = -1

    companion object {
        /**
         * Level used when there is no user or the user has no saved course position.
         */
        const val DEFAULT_LEVEL = 2004
    }
}
