/*
 * Runs a library page that shows books in a two-row, horizontally scrolling grid, with a level
 * picker, type tabs built from data and two parallax background strips. initView wires every
 * observer, then loadLevel starts the data flow. A level picked in the dialog goes to
 * selectedLevelData, whose observer clears the list and tabs, loads books and posts statusCode,
 * which picks the background config. padBookListData rebuilds the RadioButton tabs. Checking a tab
 * scrolls the grid to that type, and manual scrolling checks the matching tab. Only one of the two
 * scroll listeners is attached at a time, so the two actions do not drive each other.
 */
package com.dratavia.module.home.book

import android.graphics.Bitmap
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import androidx.core.view.get
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.annotation.BindPath
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.lesson.path.ImageRecyclerView

@BindPath(name = "main/book_pad")
class HomeBookFragment : BaseFragment<BasicActionCallback, HomeBookViewModel>(), CompoundButton.OnCheckedChangeListener,
    RadioGroup.OnCheckedChangeListener {

    override fun getLayoutId(): Int
        = R.layout.home_book_pad

    init {
        // onResume passes this tag to requestPagePopUps.
        pageTag = "library"
    }

    override fun createViewModel(): HomeBookViewModel {
        return ViewModelProvider(this).get(HomeBookViewModel::class.java)
    }

    /**
     * An item that needs login opens the login screen when there is no session; any other item
     * opens its pageURL in a web activity with its landscape flag.
     */
    private val adapter = HomeBookAdapter {
        if (it.needLogin && !AppSession.isLogin()) {
            activity?.openLogin {}
        } else {
            activity?.openWebActivity(
                url = it.pageURL, isLandscape = it.landscape
            )
        }
    }

    /**
     * Registered with observeForever, so it outlives the view lifecycle and must be removed in
     * onDestroyView; each token change calls release.
     */
    private val refreshObserver = Observer<String> {
        viewModel.release()
    }

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.homeBookRV).apply {
            layoutManager = GridLayoutManager(this@HomeBookFragment.context, 2, GridLayoutManager.HORIZONTAL, false)
            adapter = this@HomeBookFragment.adapter
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                private val b = this@HomeBookFragment.context?.run { dimenInt(R.dimen.pt_30) } ?: 0
                private val c = this@HomeBookFragment.context?.run { dimenInt(R.dimen.pt_166) } ?: 0
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    val position = parent.getChildAdapterPosition(view)
                    // In a horizontal grid with two spans, positions 0 and 1 form the first
                    // column, so only that column gets the extra 2*b left inset; every item gets b
                    // on the right.
                    if (position == 0 || position == 1) {
                        outRect.left = b * 2
                    }
                    outRect.right = b
                }
            })
        }
        viewModel.bookListData.observe(this) {
            adapter.setItems(it)
        }
        requireView().findViewById<RoundTextView>(R.id.homeBookLevel).onClick {
            // The dialog gets the current level (default "K"), the clicked view's top and right as
            // an anchor and the level list; the chosen level comes back through levelSetter.
            HomeBookLevelDialog().setLevelChangeListener(levelSetter)
                .withArguments(
                    "level" to (viewModel.selectedLevelData.value ?: "K"),
                    "t" to it.top,
                    "r" to it.right,
                    "a" to (viewModel.levelData.value?.levelList?.toTypedArray() ?: arrayOf())
                ).showSafely(childFragmentManager)
        }
        viewModel.statusCode.observe(this) {
            // statusCode is matched against each readbookPage config's level; when nothing
            // matches, the tab image and backgrounds stay unchanged.
            BasicState.majorResources.value?.readbookPage?.levelConfigs?.firstOrNull { i -> it == i.level }
                ?.let { it1 ->
                    parentActivity?.onCurrentUrl(it1.tabImage)
                    // The back strip decodes with RGB_565 and passes homePage's backgroundImage2
                    // for the same level as failAvatar.
                    requireView().findViewById<ImageRecyclerView>(R.id.homeBookBac1)
                        .loadImage(
                            url = it1.backgroundImage1,
                            config = Bitmap.Config.RGB_565,
                            index = it,
                            dx = context?.run { dimenInt(R.dimen.pt_340) } ?: 0,
                            ivSvgaTeach = requireView().findViewById(R.id.homeBookBac),
                            failAvatar = BasicState.majorResources.value?.homePage?.levelConfigs?.firstOrNull { i -> it == i.level }?.backgroundImage2
                        )
                    requireView().findViewById<ImageRecyclerView>(R.id.homeBookBac2)
                        .loadImage(url = it1.backgroundImage2, config = Bitmap.Config.ARGB_8888, index = it,
                            dx = context?.run { dimenInt(R.dimen.pt_92) } ?: 0)
                }
        }
        viewModel.selectedLevelData.observe(this) {
            requireView().findViewById<RoundTextView>(R.id.homeBookLevel).setText("Level $it")
            adapter.setItems(listOf())
            requireView().findViewById<RadioGroup>(R.id.homeBookRG).removeAllViews()
            viewModel.loadBooks(view, it)
            // A non-numeric level such as "K" parses to 0. With 5 configs, "3" posts 3 and "7"
            // posts 0, so statusCode stays a valid config count range.
            val level = kotlin.runCatching { it.toInt() }.getOrNull() ?: 0
            val max =
                BasicState.majorResources.value?.readbookPage?.levelConfigs?.size ?: 0
            if (level < max) {
                viewModel.statusCode.postValue(level)
            } else {
                viewModel.statusCode.postValue(0)
            }
        }
        requireView().findViewById<RadioGroup>(R.id.homeBookRG)
            .setOnCheckedChangeListener(this@HomeBookFragment)
        // The tabs are rebuilt from scratch on every emission, so stale tabs from a previous level
        // never remain.
        viewModel.padBookListData.observe(this) { info ->
            requireView().findViewById<RadioGroup>(R.id.homeBookRG).removeAllViews()
            requireView().findViewById<RoundTextView>(R.id.homeBookLevel).VISIBLE()
            info.forEach {
                RadioButton(
                    requireView().findViewById<RadioGroup>(R.id.homeBookRG).context
                ).apply {
                    setText(it.name)
                    // The generated id lets RadioGroup.check and findViewById address the button;
                    // the tag holds the type string that scroll sync and the group listener
                    // compare.
                    id = View.generateViewId()
                    tag = it.type
                    gravity=Gravity.CENTER
                    setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        this@HomeBookFragment.context?.run { dimen(R.dimen.pt_20) } ?: 0f
                    )
                    setTextColor(this@HomeBookFragment.resources.getColor(R.color.home_book_tab_color))
                    background = this@HomeBookFragment.resources.getDrawable(R.drawable.home_book_tab_bac)
                    buttonDrawable = null
                    // This per-button listener only restyles text; scrolling is driven by the
                    // group listener set on homeBookRG.
                    setOnCheckedChangeListener(this@HomeBookFragment)
                    requireView().findViewById<RadioGroup>(R.id.homeBookRG)
                        .addView(this, LinearLayout.LayoutParams(
                            this@HomeBookFragment.context?.run { dimenInt(R.dimen.pt_140) } ?: 0,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ).apply {
                            marginEnd = this@HomeBookFragment.context?.run { dimenInt(R.dimen.pt_12) } ?: 0
                        })
                }
            }
            // Checking the first tab is posted so that it runs after the buttons are attached; the
            // check fires the group listener, which scrolls the grid to that type.
            requireView().findViewById<RadioGroup>(R.id.homeBookRG).post {
                // The view may already be gone when this runs
                val group = view?.findViewById<RadioGroup>(R.id.homeBookRG)
                if (group != null && group.childCount > 0) {
                    group.check(group[0].id)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.homeBookRV)
            .addOnScrollListener(scrollListener)
        // This registration is not tied to a lifecycle owner, unlike the observers above.
        AppSession.getTokenLiveData().observeForever(refreshObserver)
        viewModel.loadLevel(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        AppSession.getTokenLiveData().removeObserver(refreshObserver)
    }

    override fun onResume() {
        super.onResume()
        // On resume the tab image for the current statusCode is reapplied, then data is released
        // and page pop-ups are requested.
        viewModel.statusCode.value?.let {
            BasicState.majorResources.value?.readbookPage?.levelConfigs?.firstOrNull { i -> it == i.level }?.let {
                it.tabImage?.let { it1 ->
                    parentActivity?.onCurrentUrl(it1)
                }
            }
        }
        viewModel.release()
        parentActivity?.requestPagePopUps(pageTag)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Parallax: the back strip moves a third of the grid's dx and the front a quarter; with dx
        // 12 they move 4 and 3, and integer division drops remainders, so dx 2 moves neither.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            requireView().findViewById<ImageRecyclerView>(R.id.homeBookBac1)
                .scrollBy(dx / 3, 0)
            requireView().findViewById<ImageRecyclerView>(R.id.homeBookBac2)
                .scrollBy(dx / 4, 0)
            // When no item is fully visible the result is -1; position then becomes 0 and the
            // early return below handles it.
            val firstVisibleItem =
                (recyclerView.layoutManager as? GridLayoutManager)?.findFirstCompletelyVisibleItemPosition()
                    ?: -1
            // The item after the first fully visible one decides which tab is shown.
            val position = firstVisibleItem + 1
            if (position == 0 || position >= adapter.itemCount) return
            val typeAt = adapter.getTypeAt(position)
            val currentTab =
                requireView().findViewById<RadioGroup>(R.id.homeBookRG)
                    .findViewById<View>(
                        requireView().findViewById<RadioGroup>(R.id.homeBookRG).checkedRadioButtonId
                    )
            // The group listener is detached around check so that this programmatic check does not
            // start scrollToType and swap the scroll listeners mid-scroll.
            if (currentTab?.tag != typeAt) {
                requireView().findViewById<RadioGroup>(R.id.homeBookRG).setOnCheckedChangeListener(null)
                requireView().findViewById<RadioGroup>(R.id.homeBookRG)
                    .children
                    .find { it.tag == typeAt }?.let {
                        requireView().findViewById<RadioGroup>(R.id.homeBookRG).check(it.id)
                    }
                requireView().findViewById<RadioGroup>(R.id.homeBookRG)
                    .setOnCheckedChangeListener(this@HomeBookFragment)
            }
        }
    }

    /**
     * Attached only during a scroll started by a tab; once the grid is idle, scrollListener is
     * restored, so tab sync and parallax resume. clearOnScrollListeners removes every listener,
     * not just this one.
     */
    private val scrollEndListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                requireView().findViewById<RecyclerView>(R.id.homeBookRV).clearOnScrollListeners()
                requireView().findViewById<RecyclerView>(R.id.homeBookRV)
                    .addOnScrollListener(scrollListener)
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // A checked tab is white and bold; an unchecked tab is teal and regular.
        buttonView?.setTextColor(Color.parseColor(if (isChecked) "#ffffff" else "#39C3B2"))
        buttonView?.typeface =
            if (isChecked) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val item = group?.findViewById<View>(checkedId)?.tag
        // Only tabs tagged with a non-null String trigger a scroll.
        if (item is String? && item != null) {
            // scrollListener is swapped out before the scroll, so the scroll does not re-check
            // tabs or move the backgrounds.
            requireView().findViewById<RecyclerView>(R.id.homeBookRV)
                .clearOnScrollListeners()
            requireView().findViewById<RecyclerView>(R.id.homeBookRV)
                .addOnScrollListener(scrollEndListener)
            adapter.scrollToType(requireView().findViewById<RecyclerView>(R.id.homeBookRV), item)
        }
    }

    /**
     * postValue delivers the level to the selectedLevelData observer on the main thread, which
     * reloads books and backgrounds for it.
     */
    private val levelSetter: (String) -> Unit = {
        viewModel.selectedLevelData.postValue(it)
    }
}
