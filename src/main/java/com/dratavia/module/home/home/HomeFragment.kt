/*
 * Shows the home page by binding each HomeEntity that HomeViewModel publishes onto the banner,
 * countdown and activity card views of the fragment layout. initView first wires click handlers
 * that read the homeEntity field when tapped, then observes homeData so that every emission runs
 * bindHomeEntity and replaces that field. onResume asks the view model to fetch again, and a
 * finished countdown also triggers a refetch, which re-emits and rebinds the whole page. onStart
 * and onStop start and stop the rolling message layout, and onDestroy stops both countdown views.
 */
package com.dratavia.module.home.home

import android.view.View
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicMarker
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.print
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.home.R
import com.dratavia.module.home.bean.HomeEntity
import com.dratavia.module.home.bean.MainBanner
import com.dratavia.module.home.ext.ExRelativeLayout
import com.dratavia.module.home.ext.ExTextView
import com.dratavia.module.home.lesson.view.AvatarView
import com.dratavia.module.home.lesson.view.CountDownDescriptionView
import com.dratavia.module.home.lesson.view.PriceView
import com.dratavia.module.home.util.ViewLayoutHelper
import com.dratavia.module.home.view.CountDownView
import com.dratavia.module.home.view.PTVerticalRollingLayout
import kotlinx.coroutines.launch

/**
 * Registered under the path "main/home" through BindPath; the fragment shares its action callback
 * and view model types with BaseFragment.
 */
@BindPath(name = "main/home")
class HomeFragment : BaseFragment<BasicActionCallback, HomeViewModel>() {

    init {
        // The page tag "index" is what onResume passes to requestPagePopUps.
        pageTag = "index"
    }

    /**
     * Latest bound entity; the click listeners read it at click time, so they work without being
     * re-registered after each refetch, and they do nothing until the first non-null emission
     * arrives.
     */
    private var homeEntity: HomeEntity? = null
    /**
     * countDownType lives in the companion, so every HomeFragment instance shares it; only this
     * class can assign it, and the shown code never changes it from 1.
     */
    companion object{
        private var countDownType = 1
        fun getCountDownType(): Int {
            return countDownType
        }
    }
    override fun getLayoutId(): Int
        = R.layout.home_fragment_home

    override fun createViewModel(): HomeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)

    /**
     * bindClickListeners runs before the observer is registered, so the handlers exist before any
     * data is bound.
     */
    override fun initView() {
        bindClickListeners()
        // The observer is tied to viewLifecycleOwner, so it stops with the fragment view; null
        // emissions are skipped.
        viewModel.homeData.observe(viewLifecycleOwner, Observer { entity ->
            entity.toString().print("data")
            if (entity != null) {
                // Any Throwable from binding is printed and swallowed, so a bad field leaves the
                // page partly bound instead of crashing it.
                try {
                    bindHomeEntity(entity)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }
    /**
     * Only the first main banner is bound; pad devices then skip every section below the banner.
     */
    private fun bindHomeEntity(entity:HomeEntity){
        homeEntity = entity

        // A null or empty mainBanners list leaves the header image, messages, countdown and
        // ReturnMoney text as they were from the last bind.
        entity.mainBanners?.let {
            if (it.isNotEmpty()) {
                val banner = it.first()
                // A card_show event is sent only when the first banner has a non-empty adId, and
                // it is sent again on every rebind, including refetches.
                if (!banner.adId.isNullOrEmpty()) {
                    launch {
                        EventTracker.trace("card_show", banner.adId!!, banner.url)
                    }
                }
                requireView().findViewById<ImageView>(R.id.HeaderImage)?.let {
                    it.loadNormal(banner.image, R.drawable.home_bg_home_head)
                }
                if (!banner.scrollbars.isNullOrEmpty()) {
                    requireView().findViewById<PTVerticalRollingLayout>(R.id.VerticalRollingLayout).visibility = View.VISIBLE
                    // Messages are only filled in once, while the layout is still empty
                    if (requireView().findViewById<PTVerticalRollingLayout>(R.id.VerticalRollingLayout).messages.isEmpty() && requireView().findViewById<PTVerticalRollingLayout>(R.id.VerticalRollingLayout).messages != banner.scrollbars) {
                        // Because the messages are set only while empty, a refetch that brings
                        // different scrollbars keeps showing the first list.
                        requireView().findViewById<PTVerticalRollingLayout>(R.id.VerticalRollingLayout).setMessages(banner.scrollbars)
                    }
                } else {
                    requireView().findViewById<PTVerticalRollingLayout>(R.id.VerticalRollingLayout).visibility = View.GONE
                }
                // nowTime and destTime are both assigned before startCountDown is called; the
                // callback is attached only after the countdown has started.
                if (banner.countDown != null) {
                    requireView().findViewById<CountDownView>(R.id.CountDownView).visibility = View.VISIBLE
                    requireView().findViewById<CountDownView>(R.id.CountDownView).nowTime = banner.countDown!!.now
                    requireView().findViewById<CountDownView>(R.id.CountDownView).destTime = banner.countDown!!.expire
                    requireView().findViewById<CountDownView>(R.id.CountDownView)?.startCountDown()
                    requireView().findViewById<CountDownView>(R.id.CountDownView)?.callback = object : CountDownView.Callback {
                        // view? is used because the timer can fire after the fragment view is
                        // gone; the refetch that follows rebinds the banner and can restart the
                        // countdown with a new expire time.
                        override fun onFinish() {
                            view?.findViewById<CountDownView>(R.id.CountDownView)?.stopCountDown()
                            viewModel.fetchHomeData()
                        }
                    }
                } else {
                    requireView().findViewById<CountDownView>(R.id.CountDownView).visibility = View.GONE
                }
                requireView().findViewById<ExTextView>(R.id.ReturnMoney)?.let {
                    it.text = banner.mark
                }
            }
        }
        // On a pad, the ClickContainer, GoToShare and activity cards are never updated by this
        // method.
        if(!AppSession.isPad()){
            // The container is shown only when howToUsed and contactTeacher are both present; if
            // either one is null, both entries are hidden.
            if(entity.howToUsed != null && entity.contactTeacher != null){
                requireView().findViewById<RelativeLayout>(R.id.ClickContainer).visibility = View.VISIBLE
            }else{
                requireView().findViewById<RelativeLayout>(R.id.ClickContainer).visibility = View.GONE
            }
            if(entity.activityBanner != null){
                requireView().findViewById<ImageView>(R.id.GoToShare)?.let{
                    it.visibility = View.VISIBLE
                }
                requireView().findViewById<ImageView>(R.id.GoToShare)?.let{
                    it.loadNormal(entity.activityBanner?.image)
                }
            }else{
                requireView().findViewById<ImageView>(R.id.GoToShare).visibility = View.GONE
            }
            // Both cards are hidden first, and then each activity shows the card its type maps to,
            // so a card with no matching activity stays hidden; for example, types "activity" and
            // "activityWithBigImage" show TrainingCamp and Major, while unknown types show
            // nothing.
            if(entity.homePageActivities!=null){
                requireView().findViewById<TextView>(R.id.Title)?.let {
                    it.text = entity.homePageActivities.title
                }
                requireView().findViewById<ExRelativeLayout>(R.id.TrainingCamp)?.let {
                    it.visibility = View.GONE
                }
                requireView().findViewById<ExRelativeLayout>(R.id.Major)?.let {
                    it.visibility = View.GONE
                }
                if(entity.homePageActivities.activities.isNotEmpty()){
                    entity.homePageActivities.activities.forEach {
                        when(it.type){
                            "activity"->{
                                // The plain "activity" type fills TrainingCamp with the price, the
                                // first description line and the avatars, and it hides the
                                // countdown description.
                                requireView().findViewById<ExRelativeLayout>(R.id.TrainingCamp).visibility = View.VISIBLE
                                requireView().findViewById<PriceView>(R.id.PriceView1).bindActivity(it)
                                // An empty or null description keeps whatever text Description
                                // already had.
                                if(it.description?.isNotEmpty()==true){
                                    requireView().findViewById<TextView>(R.id.Description).text = it.description.first()
                                }
                                requireView().findViewById<CountDownDescriptionView>(R.id.CountDownDescriptionView).visibility = View.GONE
                                requireView().findViewById<AvatarView>(R.id.AvatarView1).visibility = View.VISIBLE
                                requireView().findViewById<AvatarView>(R.id.AvatarView1).bindActivity(it)
                            }
                            "activityWithImage"->{
                                // "activityWithImage" shares the Major card with
                                // "activityWithBigImage"; if both are present, the one later in
                                // the list decides the title, the image and whether the price is
                                // shown.
                                requireView().findViewById<ExRelativeLayout>(R.id.Major).visibility = View.VISIBLE
                                requireView().findViewById<PriceView>(R.id.PriceView2).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.MajorTitle).text = it.title
                                requireView().findViewById<ImageView>(R.id.MajorImage)!!.loadNormal(it.image)
                                requireView().findViewById<AvatarView>(R.id.AvatarView2).bindActivity(it)
                                requireView().findViewById<PriceView>(R.id.PriceView2).bindActivity(it)
                            }
                            "activityWithBigImage"->{
                                requireView().findViewById<ExRelativeLayout>(R.id.Major).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.MajorTitle).text = it.title
                                requireView().findViewById<ImageView>(R.id.MajorImage)!!.loadNormal(it.image)
                                requireView().findViewById<AvatarView>(R.id.AvatarView2).bindActivity(it)
                                // The big-image variant hides the price and instead places
                                // AvatarView2 using pt_20 left and pt_27 right margins.
                                requireView().findViewById<PriceView>(R.id.PriceView2).visibility = View.GONE
                                requireView().findViewById<AvatarView>(R.id.AvatarView2).run { ViewLayoutHelper.setLeftMargin(this,context!!.dimenInt(R.dimen.pt_20)) }
                                requireView().findViewById<AvatarView>(R.id.AvatarView2).run { ViewLayoutHelper.setRightMargin(this,context!!.dimenInt(R.dimen.pt_27)) }
                            }
                            "activityWithCountDown"->{
                                // "activityWithCountDown" reuses TrainingCamp but swaps the
                                // avatars for the countdown description view.
                                requireView().findViewById<ExRelativeLayout>(R.id.TrainingCamp).visibility = View.VISIBLE
                                requireView().findViewById<PriceView>(R.id.PriceView1)?.let { priceview->
                                    priceview.bindActivity(it)
                                }
                                if(it.description?.isNotEmpty()==true){
                                    requireView().findViewById<TextView>(R.id.Description).text = it.description.first()
                                }
                                requireView().findViewById<CountDownDescriptionView>(R.id.CountDownDescriptionView).visibility = View.VISIBLE
                                requireView().findViewById<AvatarView>(R.id.AvatarView1).visibility = View.GONE
                                // The shared countDownType is assigned to the inner CountDownView
                                // before bindActivity runs on the description view.
                                requireView().findViewById<CountDownDescriptionView>(R.id.CountDownDescriptionView)?.let {
                                    (it.findCachedView(R.id.CountDownView) as CountDownView?)?.let { countview->
                                        countview.type = countDownType
                                    }
                                }
                                requireView().findViewById<CountDownDescriptionView>(R.id.CountDownDescriptionView)?.let {counddownview->
                                    counddownview.bindActivity(it)
                                }
                                requireView().findViewById<CountDownDescriptionView>(R.id.CountDownDescriptionView)?.let {
                                    (it.findCachedView(R.id.CountDownView) as CountDownView?)?.let { countview->
                                        countview.callback = object : CountDownView.Callback {
                                            // When this countdown ends, it is stopped and the home
                                            // data is fetched again, which rebinds the card with
                                            // fresh activities.
                                            override fun onFinish() {
                                                view?.findViewById<CountDownDescriptionView>(R.id.CountDownDescriptionView)?.let {
                                                    (it.findCachedView(R.id.CountDownView) as CountDownView?)?.let { countview->
                                                        countview.stopCountDown()
                                                    }
                                                }
                                                viewModel.fetchHomeData()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Only the first "activityWithImageAndButton" entry is used, and setActivity
                // receives null when there is none.
                val homeCardImageButton = entity.homePageActivities.activities.firstOrNull{it.type=="activityWithImageAndButton"}
                requireView().findViewById<HomeCardWithImageAndButton>(R.id.homeCardImageButton).setActivity(homeCardImageButton)
                // The click handler captures this bind's activity, so a null activity makes the
                // tap do nothing.
                requireView().findViewById<HomeCardWithImageAndButton>(R.id.homeCardImageButton).onClick { homeCardImageButton?.let {
                    parentActivity?.handleClickAction(ClickAction(it.url, ActionType.WEB,it.landscape,""))
                } }
            }
        }
    }
    /**
     * Each listener reads homeEntity when it fires rather than when it is registered.
     */
    private fun bindClickListeners(){
        // Banner of the last header click, kept between clicks
        var banner: MainBanner? = null
        requireView().findViewById<AppBarLayout>(R.id.AppBarLayout)?.let {
            // verticalOffset runs from 0 when the bar is expanded down to -height when it is
            // collapsed, so the alpha goes from 1 to 0; for example, with a height of 600 and an
            // offset of -150, (-150 + 600) / 600 gives an alpha of 0.75.
            it.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                var offset = verticalOffset.toFloat()
                // If the AppBarLayout cannot be found, a height of 1 is used as the fallback.
                val height = requireView().findViewById<AppBarLayout>(R.id.AppBarLayout)?.let { it.height.toFloat() } ?: 1.0f
                offset = (offset + height) / height
                requireView().findViewById<RelativeLayout>(R.id.HeaderContainer)?.let { it.alpha = offset }
            })
        }
        requireView().findViewById<ImageView>(R.id.HeaderImage)?.let {
            it.setOnClickListener {
                homeEntity?.let { entity ->
                    entity.mainBanners?.let {
                        if (it.isNotEmpty()) {
                            banner = it.first()
                        }
                    }
                    // The card_click event is sent only for a non-empty adId, but the banner URL
                    // opens either way.
                    if (!banner?.adId.isNullOrEmpty()) {
                        launch {
                            EventTracker.trace("card_click", banner?.adId ?: "", banner?.url ?: "")
                        }
                    }
                    banner?.let { b ->
                        (parentActivity as BasicActionCallback).handleClickAction(ClickAction(b.url, ActionType.WEB,b.landscape,""))
                    }
                }
            }
        }
        // This handler opens the howToUsed page as a web action and does nothing when that entry
        // is null.
        requireView().findViewById<ExRelativeLayout>(R.id.TakeLessonRelativeLayout)?.let {
            it.setOnClickListener {
                homeEntity?.let {entity->
                    entity.howToUsed?.let {
                        (parentActivity as BasicActionCallback).handleClickAction(ClickAction(entity.howToUsed!!.url, ActionType.WEB,entity.howToUsed!!.landscape,""))
                    }
                }
            }
        }
        // Every activity of type "activity" or "activityWithCountDown" fires its own web action,
        // so two matching entries produce two navigations from one tap.
        requireView().findViewById<ExRelativeLayout>(R.id.TrainingCamp)?.let {
            it.setOnClickListener {
                homeEntity?.let {entity->
                    entity.homePageActivities?.let{
                        if(entity.homePageActivities.activities.isNotEmpty()){
                            entity.homePageActivities.activities.forEach {
                                if(it.type=="activity"||it.type=="activityWithCountDown"){
                                    (parentActivity as BasicActionCallback).handleClickAction(ClickAction(it.url, ActionType.WEB,it.landscape,""))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The Major card behaves the same way for the two image types.
        requireView().findViewById<ExRelativeLayout>(R.id.Major)?.let {
            it.setOnClickListener {
                homeEntity?.let {entity->
                    entity.homePageActivities?.let{
                        if(entity.homePageActivities.activities.isNotEmpty()){
                            entity.homePageActivities.activities.forEach {
                                if(it.type=="activityWithBigImage"||it.type=="activityWithImage"){
                                    (parentActivity as BasicActionCallback).handleClickAction(ClickAction(it.url, ActionType.WEB,it.landscape,""))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The teacher link needs a logged-in session; without one, a LOGIN action with no URL is
        // sent instead.
        requireView().findViewById<ExRelativeLayout>(R.id.AddTeacherRelativeLayout)?.let {
            it.setOnClickListener {
                homeEntity?.let {entity->
                    entity.contactTeacher?.let {
                        if(AppSession.isLogin()){
                            (parentActivity as BasicActionCallback).handleClickAction(ClickAction(entity.contactTeacher!!.url, ActionType.WEB,entity.contactTeacher!!.landscape,""))
                        }else{
                            (parentActivity as BasicActionCallback).handleClickAction(ClickAction(null, ActionType.LOGIN, false, null))
                        }

                    }
                }
            }
        }
        // The share banner follows the same login rule as the teacher link.
        requireView().findViewById<ImageView>(R.id.GoToShare)?.let {
            it.setOnClickListener {
                homeEntity?.let {entity->
                    entity.activityBanner?.let {
                        if(AppSession.isLogin()){
                            (parentActivity as BasicActionCallback).handleClickAction(ClickAction(entity.activityBanner!!.url, ActionType.WEB,entity.activityBanner!!.landscape,""))
                        }else{
                            (parentActivity as BasicActionCallback).handleClickAction(ClickAction(null, ActionType.LOGIN, false, null))
                        }

                    }
                }
            }
        }
    }

    /**
     * The header countdown is destroyed and the description countdown is stopped; view? makes both
     * calls do nothing when the view is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<CountDownView>(R.id.CountDownView)?.let { it.destroy() }
        view?.findViewById<CountDownDescriptionView>(R.id.CountDownDescriptionView)?.let {it.stopCountDown()}
    }

    /**
     * Page pop-ups are requested and both fetches are repeated each time the page resumes, so
     * returning to it refreshes the bound data.
     */
    override fun onResume() {
        super.onResume()
        parentActivity?.let{
            it.requestPagePopUps(pageTag)
        }
        (viewModel as HomeViewModel?)?.fetchHomeData()
        (viewModel as HomeViewModel?)?.fetchLessonData()
    }

    /**
     * Rolling messages flip only between onStart and onStop, while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<PTVerticalRollingLayout>(R.id.VerticalRollingLayout)?.let {
            it.startFlipping()
        }
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<PTVerticalRollingLayout>(R.id.VerticalRollingLayout)?.let {
            it.stopFlipping()
        }
    }
}
