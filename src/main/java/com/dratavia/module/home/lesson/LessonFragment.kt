/*
 * Hosts the lesson tab: a four-page ViewPager2 whose tabs are built by the TabLayoutMediator, plus
 * a logged-out overlay and a ranking button. initView sets things up in order: it takes back
 * restored pages, sets the adapter, attaches the mediator, then observes the shared resources, the
 * level, the token and the user. The level flows through the activity-scoped
 * LessonViewModel.levelLiveData. Both the user observer and each resource update feed it, and it
 * drives the page background and the first page's date background. The pages are held in the
 * fragments array so other methods can reach them by index: 0 is the course page and 1 is the path
 * page.
 */
package com.dratavia.module.home.lesson

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.downloadOnly
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.statusView
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.view.RoundTextView
import com.dratavia.module.home.R
import com.dratavia.module.home.lesson.course.LessonCourseFragment
import com.dratavia.module.home.lesson.path.HomeCoursePathFragment
import com.dratavia.module.home.lesson.subject.HomeSubjectFragment
import com.dratavia.module.home.special.SpecialFragment

@BindPath(name = "main/lesson")
class LessonFragment : BaseFragment<BasicActionCallback, LessonViewModel>() {
    init {
        // pageTag is also the key that onResume passes to requestPagePopUps.
        pageTag = "mycourse"
    }

    private val tabTitles = arrayOf("学习中心", "主修内容", "KET", "主题学习")
    private var tabLayoutMediator: TabLayoutMediator? = null

    /**
     * The order matches tabTitles. Indexes 0 and 1 are cast back to LessonCourseFragment and
     * HomeCoursePathFragment further down, so reordering this array changes what those casts
     * reach.
     */
    private val fragments: Array<BaseFragment<BasicActionCallback, out BaseViewModel>> = arrayOf(
        LessonCourseFragment(),
        HomeCoursePathFragment(),
        SpecialFragment(),
        HomeSubjectFragment()
    )

    // -1 until a level is known
    private var currentLevel = -1

    override fun getLayoutId(): Int
        = R.layout.home_fragment_lesson

    override fun createViewModel(): LessonViewModel {
        // The ViewModel is scoped to the activity, so the level and the fetch state outlive this
        // fragment's view and are shared with other users of LessonViewModel in that activity.
        return ViewModelProvider(requireActivity())[LessonViewModel::class.java]
    }

    override fun initView() {
        context?.let { it.statusView(requireView().findViewById<View>(R.id.statusView)) }
        // After a restore the pager gets back the pages the child fragment manager saved, under
        // FragmentStateAdapter's "f" + position tags; they replace the held instances, so the
        // casts below reach the pages that are shown.
        fragments.indices.forEach { i ->
            @Suppress("UNCHECKED_CAST")
            (childFragmentManager.findFragmentByTag("f$i") as? BaseFragment<BasicActionCallback, out BaseViewModel>)?.let { fragments[i] = it }
        }
        // createFragment hands back the held instance rather than a new one, so the pager shows
        // the same objects that onEvent, refreshCourses and refreshCoursePath act on.
        requireView().findViewById<ViewPager2>(R.id.homeLessonViewPager).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return fragments.size
            }

            override fun createFragment(position: Int): Fragment {
                return fragments[position]
            }
        }

        tabLayoutMediator = TabLayoutMediator(
            requireView().findViewById(R.id.homeLessonTab),
            requireView().findViewById(R.id.homeLessonViewPager),
            requireView().findViewById(R.id.homeLessonTabBac),
            object : TabLayoutMediator.TabConfigurationStrategy {
                override fun configureTab(tab: TabLayout.Tab, position: Int) {
                    tab.customView = TextView(
                        requireView().findViewById<TabLayout>(R.id.homeLessonTab).context
                    ).apply {
                        text = tabTitles[position]
                    }
                }
            }
        ).attach()

        // Each resource update recolours tab 1 for the user's level, which is 0 when no course
        // position is set. It then warms the image caches and re-posts currentLevel, so the level
        // observer runs again now that courseMinePage may be present.
        BasicState.majorResources.observe(viewLifecycleOwner) { res ->
            res.coursePathPage.levelConfigs.firstOrNull {
                it.level == (AppSession.getUser()?.course_position?.level ?: 0)
            }?.let {
                tabLayoutMediator?.setTabColor(Color.parseColor(it.titleBackgroundColor), 1)
            }
            // Preload the images of every level
            res.coursePathPage.levelConfigs.forEach {
                context?.downloadOnly(it.backgroundImage1)
                it.backgroundImage2?.let { image -> context?.downloadOnly(image) }
            }

            res.courseLevelSelectPage.levelConfigs.forEach {
                context?.downloadOnly(it.backgroundImage)
                context?.downloadOnly(it.cardBackgroundImage)
                context?.downloadOnly(it.cardBottomImage)
                context?.downloadOnly(it.cardMiddleImage)
            }

            res.courseDetailPage.levelConfigs.forEach {
                context?.downloadOnly(it.backgroundImage)
                context?.downloadOnly(it.backIcon)
            }
            viewModel.levelLiveData.postValue(currentLevel)
        }

        viewModel.levelLiveData.observe(viewLifecycleOwner) {
            // A value of -1 means no level yet. When resources are still missing, the background
            // is left as it is until the resource observer re-posts the level.
            if (it == null || it <= -1) return@observe
            val levelConfigs = BasicState.majorResources.value?.courseMinePage?.levelConfigs ?: return@observe
            levelConfigs.firstOrNull { config ->
                config.level == it
            }?.let { config ->
                requireView().findViewById<ConstraintLayout>(R.id.homeLesson)
                    .setBackgroundColor(Color.parseColor(config.backgroundColor))
            }
            (fragments[0] as LessonCourseFragment).updateDateBackground(it)
        }

        requireView().findViewById<ViewPager2>(R.id.homeLessonViewPager).apply {
            // Keeps up to two pages on each side of the current one attached. From page 0 that
            // covers pages 1 and 2, but not page 3.
            offscreenPageLimit = 2
        }

        AppSession.getTokenLiveData().observe(viewLifecycleOwner) {
            requireView().findViewById<View>(R.id.homeLessonNoLogin).VISIBLE_OR_GONE(it.isEmpty())
            // An empty token means logged out: the overlay shows, the pager returns to page 0 and
            // the tab backdrop is cleared. Otherwise resources are fetched, and fetchResources
            // skips the request once they are loaded.
            if (it.isEmpty()) {
                requireView().findViewById<RoundTextView>(R.id.homeNoLoginBtn)?.setOnClickListener {
                    parentActivity?.handleClickAction(
                        ClickAction(null, ActionType.LOGIN, false, null)
                    )
                }
                requireView().findViewById<ViewPager2>(R.id.homeLessonViewPager).setCurrentItem(0, false)
                requireView().findViewById<View>(R.id.homeLessonTabBac).setBackgroundColor(0)
            } else {
                viewModel.fetchResources(view)
            }
        }

        AppSession.getUserLiveData().observe(viewLifecycleOwner) {
            requireView().findViewById<ImageView>(R.id.homeLessonRanking).VISIBLE_OR_GONE(it?.encourageInfo?.encourageListUrl != null)
            // Posts only on a real level change, with a missing course position counted as level
            // 0. For example, with currentLevel -1 and a user at level 2, it sets 2 and posts it.
            if (it != null && currentLevel != (it.course_position?.level ?: 0)) {
                currentLevel = it.course_position?.level ?: 0
                viewModel.levelLiveData.postValue(currentLevel)
            }
        }

        requireView().findViewById<ImageView>(R.id.homeLessonRanking).onClick {
            val info = AppSession.getUser()?.encourageInfo
            val url = info?.encourageListUrl
            context?.let { ctx ->
                if (info != null && url != null) {
                    ctx.openWebActivity(url, info.listLandscape)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // initView builds and attaches a new mediator each time the view is recreated, so this one
        // is detached with the old view.
        tabLayoutMediator?.detach()
    }

    override fun onEvent(eventId: Int, vararg args: Pair<String, *>?) {
        // eventId is used directly as the page index. An "update" argument set to true releases
        // every page's ViewModel, and runCatching lets a failure on one page leave the others
        // running.
        if (view?.findViewById<ViewPager2>(R.id.homeLessonViewPager) != null) {
            requireView().findViewById<ViewPager2>(R.id.homeLessonViewPager).setCurrentItem(eventId, false)
            if (args.isEmpty()) return
            val update = args.find { pair -> pair?.first == "update" }?.second as? Boolean
            if (update == true) {
                fragments.forEach {
                    runCatching {
                        it.viewModel.release()
                    }
                }
            }
        }
    }

    /**
     * Reads the colour from coursePathPage. Nothing changes when resources are absent or the level
     * has no config.
     */
    fun updateTabColor(level: Int) {
        BasicState.majorResources.value?.coursePathPage?.levelConfigs?.find { it.level == level }
            ?.titleBackgroundColor?.let {
                tabLayoutMediator?.setTabColor(Color.parseColor(it), 1)
            }
    }

    /**
     * The as? cast makes this do nothing when page 1 is not a HomeCoursePathFragment.
     */
    fun refreshCoursePath(level: Int) {
        (fragments[1] as? HomeCoursePathFragment)?.selectLevel(level)
    }

    fun refreshCourses() {
        fragments[0].viewModel.release()
    }

    override fun onResume() {
        super.onResume()
        parentActivity?.requestPagePopUps(pageTag)
    }
}
