/*
 * The user live data picks a level, and selectLevel posts it to levelLiveData. The level observer
 * restyles the page and asks the view model for nodes. The nodes observer fills the adapter,
 * scrolls, and selects a node. Idle scrolling selects the first visible node, and detailState
 * results redraw unit ranges in the adapter. Resource updates restyle the current level without
 * reloading nodes.
 */
package com.dratavia.module.home.lesson.path

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.core.AppSession
import com.dratavia.abc.bean.CoursePosition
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
import com.dratavia.module.home.R
import com.dratavia.module.home.handleMajorNodClick
import com.dratavia.module.home.lesson.level.PathLevelSelectActivity

/**
 * The course path: the units and lessons of one level as a scrolling map over two parallax
 * backgrounds. The level starts from the "level" argument, else the user's course position, and
 * can be changed through PathLevelSelectActivity or selectLevel.
 */
@BindPath(name = "main/path")
class HomeCoursePathFragment : BaseFragment<BasicActionCallback, CoursePathViewModel>() {

    /**
     * Node clicks act only for a logged-in user. Otherwise a LOGIN click action goes to the parent
     * activity.
     */
    private val nodeAdapter = HomeNodsAdapter { nod ->
        if (AppSession.isLogin()) {
            nod.handleMajorNodClick(parentActivity, this)
        } else {
            parentActivity?.handleClickAction(ClickAction(null, ActionType.LOGIN, false, null))
        }
    }

    override fun getLayoutId(): Int = R.layout.home_fragment_path

    override fun createViewModel(): CoursePathViewModel =
        ViewModelProvider(this).get(CoursePathViewModel::class.java)

    override fun initView() {
        // Pads scroll the map sideways and phones scroll it down. onScrolled passes both deltas to
        // the backgrounds, so the parallax follows either axis.
        val orientation = if (AppSession.isPad()) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.homePathNode).apply {
            layoutManager = LinearLayoutManager(context, orientation, false)
            adapter = nodeAdapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Details are fetched for the unit in view (and the next one) once scrolling stops.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // This position is -1 when no item is visible. It is passed on as it is,
                        // unlike the index clamped in the nodes observer.
                        viewModel.selectNode((recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The backgrounds follow at half and a quarter of the scroll.
                    requireView().findViewById<ImageRecyclerView>(R.id.homePathBac1).scrollBy(dx / 2, dy / 2)
                    // Integer division drops remainders on each event. A 7-pixel scroll moves the
                    // first background 3 pixels and the second 1.
                    requireView().findViewById<ImageRecyclerView>(R.id.homePathBac2).scrollBy(dx / 4, dy / 4)
                }
            })
        }

        // Null levels are skipped. Every posted level restyles the page and reloads its nodes.
        viewModel.levelLiveData.observe(viewLifecycleOwner) {
            it ?: return@observe
            applyLevelConfig(it)
            viewModel.loadNodes(view, it)
        }

        BasicState.majorResources.observe(viewLifecycleOwner) {
            // Resources that arrive after the level was chosen restyle it here. applyLevelConfig
            // returned early while they were missing.
            viewModel.levelLiveData.value?.let { level -> applyLevelConfig(level) }
        }

        viewModel.nodes.observe(viewLifecycleOwner) { data ->
            nodeAdapter.setNods(data, viewModel.cid)
            if (data.isNullOrEmpty()) return@observe
            val rv = view?.findViewById<RecyclerView>(R.id.homePathNode) ?: return@observe
            // post waits until the list has laid out the new items before scrolling.
            rv.post {
                // On the user's own level the map scrolls to the current lesson; another level
                // starts at its first node.
                val position = AppSession.getUser()?.course_position
                val index = if (viewModel.isSelectedLevelCurrent() && position != null) {
                    nodeAdapter.scrollToCourse(rv, position)
                } else {
                    rv.scrollToPosition(0)
                    0
                }
                // A negative index from scrollToCourse is clamped, so -1 selects node 0.
                viewModel.selectNode(if (index < 0) 0 else index)
            }
        }

        viewModel.detailState.observe(viewLifecycleOwner) {
            nodeAdapter.notifyUnitRangeChanged(it)
        }

        // Runs on each change of the user, including the first value delivered on observing.
        AppSession.getUserLiveData().observe(viewLifecycleOwner) {
            // A "level" argument is used once; later the user's course level is followed.
            val initLevel = arguments?.getInt("level", -1) ?: -1
            if (initLevel != -1) {
                // Overwriting the argument with -1 keeps the argument level from applying again
                // when the user changes or the view is recreated.
                arguments?.putInt("level", -1)
                selectLevel(initLevel)
            } else {
                val level = it?.course_position?.level ?: 0
                // Without a user or position, level 0 is used. The comparison keeps a repeated
                // user update from reloading the same level and resetting the scroll.
                if (viewModel.levelLiveData.value != level) selectLevel(level)
            }
        }

        requireView().findViewById<TextView>(R.id.homePathLevel).onClick {
            val intent = Intent(requireActivity(), PathLevelSelectActivity::class.java)
            intent.putArgs(arrayOf())
            requireActivity().startActivityForResult(intent, null, null) { result ->
                val level = result.getIntExtra("level", -1)
                // -1, the default when the result has no "level", leaves the current level.
                if (level != -1) selectLevel(level)
            }
        }

        requireView().findViewById<ImageView>(R.id.homePathPosition).onClick {
            val position = AppSession.getUser()?.course_position ?: CoursePosition(0, 1, 1)
            // On another level the button switches to the position's level. The nodes observer
            // then scrolls to the lesson once the nodes arrive.
            if (viewModel.isSelectedLevelCurrent()) {
                nodeAdapter.scrollToCourse(requireView().findViewById(R.id.homePathNode), position, true)
            } else {
                selectLevel(position.level ?: 0)
            }
        }
    }

    /**
     * Shows the path of the given level; does nothing before the fragment is attached.
     */
    fun selectLevel(level: Int) {
        if (!isAdded) return
        // This fetches the same view model createViewModel made, from the fragment's own store.
        // postValue delivers on the main thread later, and of several posts before delivery only
        // the last one arrives.
        ViewModelProvider(this).get(CoursePathViewModel::class.java).levelLiveData.postValue(level)
    }

    private fun applyLevelConfig(level: Int) {
        // Without resources, or without an entry for this level, nothing is restyled.
        val config = BasicState.majorResources.value?.coursePathPage?.levelConfigs?.find { it.level == level } ?: return
        val view = view ?: return
        val pad = AppSession.isPad()
        view.findViewById<ImageRecyclerView>(R.id.homePathBac1).loadImage(config.backgroundImage1, Bitmap.Config.ARGB_8888, level)
        // On phones the second background uses RGB_565, which takes 2 bytes per pixel against 4
        // for ARGB_8888 but has no alpha.
        view.findViewById<ImageRecyclerView>(R.id.homePathBac2).loadImage(
            config.backgroundImage2, if (pad) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565, level
        )
        view.findViewById<ImageView>(R.id.homePathPosition).loadNormal(config.positionImage)
        view.findViewById<TextView>(R.id.homePathLevel).apply {
            // Levels count from 0, as the pages of PathLevelSelectActivity do; level 0 is "Level K".
            text = "Level ${if (level == 0) "K" else level}"
            // Color.parseColor throws IllegalArgumentException on a malformed colour string.
            setTextColor(Color.parseColor(config.levelTextColor))
        }
    }
}
