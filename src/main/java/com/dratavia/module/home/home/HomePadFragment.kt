/*
 * Builds the pad home page from three sources: banner data from HomeViewModel, a lesson entry, and
 * per-level backgrounds from BasicState resources combined with the user's course level. Observers
 * bind each source into views found by id, and clicks go to the hosting activity through
 * BasicActionCallback. currentLevel remembers which level config is already drawn, so repeated
 * emissions skip reloading images. onDestroyView resets it, so a new view draws the backgrounds
 * again. onResume restarts the marquee, asks the host for popups, re-sends the tab image and, if
 * no home data exists yet, passes the view to viewModel.onClick.
 */
package com.dratavia.module.home.home

import android.widget.ImageView
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.dratavia.core.AppSession
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.bean.ClickTopage
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.BaseLesson
import com.sunfusheng.marqueeview.MarqueeView
import kotlinx.coroutines.launch

@BindPath(name = "main/home_pad")
class HomePadFragment : BaseFragment<BasicActionCallback, HomeViewModel>() {

    /**
     * pageTag is passed to requestPagePopUps on every resume.
     */
    init {
        pageTag = "index"
    }

    /**
     * Level whose config is currently drawn; -1 means none has been applied to this view yet.
     */
    private var currentLevel = -1

    /**
     * The hosting activity, which handles the clicks and tab images of this page.
     */
    private val actionCallback: BasicActionCallback?
        get() = parentActivity

    override fun createViewModel(): HomeViewModel {
        // Passing the fragment as owner gives each fragment instance its own HomeViewModel.
        return ViewModelProvider(this)[HomeViewModel::class.java]
    }

    override fun getLayoutId(): Int {
        return R.layout.home_fragment_home
    }

    override fun initView() {
        // viewLifecycleOwner throws once the view is gone.
        if (view == null) return
        // A null entity is ignored. Only the first two banners are bound, and any further entries
        // are skipped.
        viewModel.homeData.observe(viewLifecycleOwner) { homeEntity ->
            homeEntity ?: return@observe
            // - show container
            view?.findViewById<LinearLayout?>(R.id.homeHomeContent)?.VISIBLE()

            homeEntity.mainBanners?.forEachIndexed { index, mainBanner ->
                when (index) {
                    0 -> {
                        // - countdown
                        view?.findViewById<HomeCountdownView?>(R.id.homeHomeCountdown)
                            ?.VISIBLE_OR_GONE(mainBanner.countDown != null)
                        // The countdown gets expire minus now, narrowed to Int; for example,
                        // expire 5000 and now 3200 give 1800.
                        mainBanner.countDown?.let {
                            view?.findViewById<HomeCountdownView?>(R.id.homeHomeCountdown)
                                ?.setAllTime((it.expire - it.now).toInt())
                        }

                        // The show event is sent in a coroutine, and a null adId is sent as an
                        // empty string.
                        launch {
                            EventTracker.trace(
                                "card_show", mainBanner.adId ?: "", mainBanner.url
                            )
                        }


                        // - first banner image
                        view?.findViewById<ImageView?>(R.id.homeHomeImage1)?.loadNormal(
                            mainBanner.image
                        )

                        // - scroll list visibility
                        view?.findViewById<Group?>(R.id.homeHomeScrollbarGroup)?.VISIBLE_OR_GONE(!mainBanner.scrollbars.isNullOrEmpty())
                        // - scroll list
                        if (!mainBanner.scrollbars.isNullOrEmpty()) {
                            // The marquee only receives the text of each scrollbar item.
                            val scrollbars = mainBanner.scrollbars.map { it.text }

                            view?.findViewById<MarqueeView?>(R.id.homeHomeScrollbar)
                                ?.startWithList(scrollbars)
                        }

                        // - tag mark
                        view?.findViewById<TextView?>(R.id.homeHomeMark)
                            ?.VISIBLE_OR_GONE(!mainBanner.mark.isNullOrEmpty())
                        // A null mark becomes empty text, and the view is hidden by the line
                        // above.
                        view?.findViewById<TextView?>(R.id.homeHomeMark)?.text =
                            mainBanner.mark ?: ""
                    }

                    1 -> {
                        // - second banner image
                        view?.findViewById<ImageView?>(R.id.homeHomeImage2)?.loadNormal(
                            mainBanner.image
                        )
                    }
                }
            }
        }

        // When the countdown ends, fetchHomeData is called, and the next homeData emission runs
        // the banner observer again.
        view?.findViewById<HomeCountdownView?>(R.id.homeHomeCountdown)
            ?.setCountDownEnd { viewModel.also { it.fetchHomeData() } }

        // The banner list is read at click time, so the latest data is used. With an empty list,
        // nothing is opened or traced.
        view?.findViewById<ImageView?>(R.id.homeHomeImage1)?.onClick {
            viewModel.also {
                it.homeData.value?.mainBanners?.let { cards ->
                    if (cards.isNotEmpty()) {
                        actionCallback?.handleClickToPage(
                            ClickTopage(
                                cards[0].toPage, cards[0].url, cards[0].landscape, "",
                            )
                        )

                        launch {

                            EventTracker.trace(
                                "card_click", cards[0].adId ?: "", cards[0].url
                            )
                        }
                    }


                }
            }

        }

        // Opens the second banner only when at least two banners exist.
        view?.findViewById<ImageView?>(R.id.homeHomeImage2)?.onClick {
            viewModel.also {
                it.homeData.value?.mainBanners?.let { cards ->
                    if (cards.size > 1) actionCallback?.handleClickToPage(
                        ClickTopage(
                            cards[1].toPage, cards[1].url, cards[1].landscape, "",
                        )
                    )
                }
            }

        }

        viewModel.lessonData.observe(viewLifecycleOwner, LessonObserver())

        // - basicState
        BasicState.majorResources.observe(viewLifecycleOwner) {
            // Resources and user level arrive separately, so both observers call applyLevel.
            // Whichever changes last draws the config, and a missing user or course_position
            // counts as level 0.
            val level = AppSession.getUser()?.course_position?.level ?: 0
            applyLevel(level)
        }
        AppSession.getUserLiveData().observe(viewLifecycleOwner) { user ->
            val level = user?.course_position?.level ?: 0
            applyLevel(level)
        }
    }

    /**
     * A level at or beyond the config count falls back to 0: with 3 configs, level 5 becomes 0 and
     * level 2 stays 2. The config is then found by its level field, not by list position. When
     * configs are null or none matches, currentLevel is left unchanged, so a later emission can
     * still apply the level.
     */
    private fun applyLevel(level: Int) {
        val list = BasicState.majorResources.value?.homePage?.levelConfigs
        val size = list?.size ?: 0
        val target = if (level >= size) 0 else level
        // Skips reloading when this level is already drawn on the current view.
        if (target == currentLevel) return
        val config = BasicState.majorResources.value?.homePage?.levelConfigs
            ?: return
        val bg = config.firstOrNull { it.level == target } ?: return
        view?.findViewById<ImageView?>(R.id.homeHomePadBac2)?.loadNormal(bg.backgroundImage2)
        view?.findViewById<ImageView?>(R.id.homeHomePadBac1)?.loadNormal(bg.backgroundImage1)
        // The host receives this level's tab image.
        actionCallback?.onCurrentUrl(bg.tabImage)
        currentLevel = target
    }

    inner class LessonObserver : Observer<BaseLesson?> {
        override fun onChanged(lesson: BaseLesson?) {
            bindLesson(lesson)
        }

        /**
         * The animation shows only when pageURL is non-empty and type is exactly "downIcon". The
         * click listener is attached for any non-null lesson, and it opens pageURL as a web
         * action.
         */
        private fun bindLesson(lesson: BaseLesson?) {
            // - lesson
            view?.findViewById<LottieAnimationView?>(R.id.lottieAnimationView)
                ?.VISIBLE_OR_GONE(!(lesson?.pageURL.isNullOrEmpty() || lesson?.type != "downIcon"))

            lesson?.let {
                view?.findViewById<LottieAnimationView?>(R.id.lottieAnimationView)
                    ?.onClick {
                        actionCallback?.handleClickAction(
                            ClickAction(
                                lesson.pageURL, ActionType.WEB, lesson.landscape, ""
                            )
                        )
                    }
            }

        }

    }

    /**
     * Stops the marquee while the page is hidden; onResume starts it again.
     */
    override fun onPause() {
        super.onPause()
        view?.findViewById<MarqueeView?>(R.id.homeHomeScrollbar)?.also {
            it.stopFlipping()
        }
    }

    override fun onResume() {
        super.onResume()
        // Releases the view model on every resume, before the page requests popups with pageTag.
        viewModel.release()
        view?.findViewById<MarqueeView?>(R.id.homeHomeScrollbar)?.also {
            it.startFlipping()
        }
        actionCallback?.requestPagePopUps(pageTag)
        // - cur url
        if (currentLevel != -1) {
            // Sends the tab image of the level already drawn back to the host, but only after a
            // level has been applied.
            BasicState.majorResources.value?.homePage?.levelConfigs?.firstOrNull { it.level == currentLevel }
                ?.tabImage?.let { url ->
                    actionCallback?.onCurrentUrl(url)
                }
        }

        // The view is passed to viewModel.onClick only while no home data has arrived.
        if (viewModel.homeData.value == null) viewModel.onClick(
            view
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The next view has fresh image views, so the level must be drawn again even if it has not
        // changed.
        currentLevel = -1
    }
}
