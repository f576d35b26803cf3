/*
 * Shows the signed-in user's profile header and a settings screen built from server data, in a
 * fragment that is also the view of its SettingPresenter. onLazyLoad asks the presenter for the
 * user and the setting info, and the presenter answers through onUserLoaded and onSettingLoaded.
 * After checkResult, these either store the user in AppSession and redraw the header, or split
 * SettingInfo across the bind methods for scores, course cards, promotion, content lists and the
 * message badge. Every view lookup goes through getCachedView, whose map lives until onDestroyView
 * clears it. Clicks lead through hostActivity to web pages, route activities, SettingActivity, or
 * the wechat bind and unbind flows.
 */
package com.dratavia.abc.nhome.fragment

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollavel.wmzx.customcardview.library.CardView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.core.AppSession
import com.dratavia.core.BaseActivity
import com.dratavia.core.BaseFragment
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.abc.bean.CourseItem
import com.dratavia.abc.bean.NetResult
import com.dratavia.abc.bean.Promotion
import com.dratavia.abc.bean.ScoreInfo
import com.dratavia.abc.bean.SetNotify
import com.dratavia.abc.bean.SettingInfo
import com.dratavia.abc.bean.User
import com.dratavia.abc.dialog.WxBindDialog
import com.dratavia.abc.extensions.checkResult
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.visibleOrGone
import com.dratavia.abc.extensions.showConfirmDialog
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.abc.extensions.startRouteActivityForResult
import com.dratavia.abc.extensions.startActivityForResult
import com.dratavia.abc.extensions.startWebForResult
import com.dratavia.abc.nhome.adapter.SettingAdapter
import com.dratavia.abc.nhome.dialog.UserDialog
import com.dratavia.abc.nhome.views.SettingCourseItem
import com.dratavia.abc.nhome.views.SettingScoreView
import com.dratavia.abc.set.SettingActivity
import com.dratavia.abc.set.SettingPresenter
import com.dratavia.abc.set.SettingView2
import com.dratavia.abc.set.view.UserInfoPromotion
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE as setVisibleOrGoneBasic
import com.dratavia.module.basic.extension.GONE as setGoneBasic
import com.dratavia.module.basic.extension.VISIBLE as setVisibleBasic
import com.dratavia.module.basic.extension.roundBac as setRoundBackgroundBasic
import com.dratavia.module.basic.extension.onClick as setOnDebouncedClickBasic
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Base fragment for the user page, generic over its host activity type T. Subclasses can swap the
 * presenter through newPresenter while keeping the binding logic here.
 */
open class BaseUserInfoFragment<T : BaseActivity<*>> : BaseFragment<PlaybackCallback, T>(), SettingView2 {

    /**
     * Holds the most recent phone-layout list built by buildContentCards. A deferred add compares
     * itself against this field and drops itself once a newer list has replaced it.
     */
    private var settingRecyclerView: RecyclerView? = null

    /**
     * Subclasses override newPresenter to supply their own presenter. A null presenter makes
     * every presenter call here do nothing.
     */
    override fun createPresenter(): PlaybackCallback? {
        return newPresenter()
    }

    /**
     * The default builds a SettingPresenter with this fragment as its SettingView2, so the
     * presenter's results come back to onUserLoaded and onSettingLoaded.
     */
    open fun newPresenter(): SettingPresenter? {
        return SettingPresenter(this)
    }

    /**
     * Requests both the user and the setting info. dispatchIntent also calls this to reload
     * everything when the user changes.
     */
    override fun onLazyLoad() {
        (presenter as SettingPresenter?)?.loadUser()
        (presenter as SettingPresenter?)?.loadSettingInfo()
    }

    /**
     * throttleFirst on the head image lets only the first tap in each one-second window open the
     * user dialog. The badge radius is pt_10 on pad and pt_7 otherwise, with 10f when there is no
     * context. The message icon opens the presenter's notify URL and does nothing while notify is
     * null.
     */
    override fun initViews() {
        (getCachedView(R.id.set_name_tv) as TextView).visibleOrGone(true)
        (getCachedView(R.id.set_age_tv) as TextView).visibleOrGone(true)
        (getCachedView(R.id.set_head_iv) as ImageView).clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe { showUserDialog() }
        (getCachedView(R.id.setMsgCount) as TextView).setRoundBackgroundBasic("#FA4D4D", context?.dimen(if (AppSession.isPad()) R.dimen.pt_10 else R.dimen.pt_7) ?: 10f)
        (getCachedView(R.id.setMsg) as ImageView).setOnDebouncedClickBasic {
            (presenter as SettingPresenter?)?.notify?.let {
                context?.openWebActivity(it.url, it.landscape)
            }
        }
    }

    private fun showUserDialog() {
        // When the dialog reports a change, the header is redrawn from AppSession.
        UserDialog().setOnChanged { refreshUserInfo() }.show(requireFragmentManager(), "user_dialog")
    }

    fun showBindDialog() {
        // context!! throws if the fragment is not attached when this is called.
        WxBindDialog(context!!).show(null)
    }

    override fun onSettingLoaded(response: NetResult<SettingInfo>) {
        // Views are bound only when the code passes checkResult and data is non-null. Otherwise
        // the views keep whatever the previous load showed.
        checkResult(response.code, null, null, onSuccess = {
            val data = response.data
            if (data != null) {
                bindScores(data.remainingLessons, data.integrals, data.encourage)
                bindCourseItems(data.courseItems)
                bindPromotion(data.promotion)
                bindContentGroups(data.settingItems)
                bindNotify(data.notify)
            }
        })
    }

    /**
     * The icon is shown whenever notify exists, and the count only when it is positive. For
     * example, notifyNum 0 hides the badge, 7 shows "7", and 150 shows "99+".
     */
    private fun bindNotify(notify: SetNotify?) {
        if (notify == null) {
            (getCachedView(R.id.setMsg) as ImageView).setGoneBasic()
            (getCachedView(R.id.setMsgCount) as TextView).setGoneBasic()
        } else {
            (getCachedView(R.id.setMsg) as ImageView).setVisibleBasic()
            (getCachedView(R.id.setMsgCount) as TextView).setVisibleOrGoneBasic(notify.notifyNum > 0)
            (getCachedView(R.id.setMsgCount) as TextView).text = if (notify.notifyNum > 99) "99+" else "${notify.notifyNum}"
        }
    }

    /**
     * The user is stored before refreshUserInfo, because that method reads only AppSession and not
     * the response.
     */
    override fun onUserLoaded(response: User) {
        checkResult(response.code, null, null, onSuccess = {
            AppSession.setUser(response)
            refreshUserInfo()
        })
    }

    /**
     * Rebuilds the header from AppSession. Without a user, the name and age go invisible, keeping
     * their space, and the medal is hidden.
     */
    private fun refreshUserInfo() {
        if (AppSession.getUser() == null) {
            val headView = getCachedView(R.id.set_head_iv) as ImageView
            Glide.with(headView.context).applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.user_head).circleCrop()).load("").transition(DrawableTransitionOptions.withCrossFade()).into(headView)
            (getCachedView(R.id.set_name_tv) as TextView).invisible()
            (getCachedView(R.id.set_age_tv) as TextView).invisible()
            bindMedalIcon(true)
        } else {
            val headView = getCachedView(R.id.set_head_iv) as ImageView
            val photo = AppSession.getUser()?.photo
            // photo may be null, in which case Glide is left with the user_head placeholder set in
            // the request options.
            Glide.with(headView.context).applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.user_head).circleCrop()).load(photo).transition(DrawableTransitionOptions.withCrossFade()).into(headView)
            (getCachedView(R.id.set_name_tv) as TextView).text = AppSession.getUser()?.eng_name ?: "Name"
            (getCachedView(R.id.set_age_tv) as TextView).text = "${AppSession.getUser()?.age}岁"
            (getCachedView(R.id.set_age_tv) as TextView).isEnabled = AppSession.getUser()?.gender == 1
            val genderView = getCachedView(R.id.genderIcon) as ImageView
            Glide.with(genderView.context).applyDefaultRequestOptions(RequestOptions()).load(if (AppSession.getUser()?.gender == 1) R.drawable.set_female else R.drawable.set_male).transition(DrawableTransitionOptions.withCrossFade()).into(genderView)
            // A null or empty English name hides the name, age, gender icon and divider, even
            // though their text was just set.
            if (AppSession.getUser()?.eng_name.isNullOrEmpty()) {
                (getCachedView(R.id.set_name_tv) as TextView).invisible()
                (getCachedView(R.id.set_age_tv) as TextView).invisible()
                (getCachedView(R.id.genderIcon) as ImageView).invisible()
                (getCachedView(R.id.nameLine) as View).invisible()
            } else {
                (getCachedView(R.id.set_name_tv) as TextView).visible()
                (getCachedView(R.id.set_age_tv) as TextView).visible()
                (getCachedView(R.id.genderIcon) as ImageView).visible()
                (getCachedView(R.id.nameLine) as View).visible()
            }
            val abilityMedalId = AppSession.getUser()?.encourageInfo?.abilityMedalId
            // The medal is shown only for a non-null, non-zero abilityMedalId.
            bindMedalIcon(abilityMedalId == null || abilityMedalId == 0)
        }
        // Ask once per account for the missing profile name
        if (AppSession.isLogin()) {
            val name = AppSession.getUser()?.eng_name
            // The flag key joins the account id and "showUserDialog", and it defaults to true. The
            // first refresh with an empty name therefore opens the dialog, and writing false stops
            // later refreshes for that account from opening it again.
            if (name.isNullOrEmpty() && PreferenceHelper.getBoolean("${AppSession.getDrataviaId()}showUserDialog", true)) {
                showUserDialog()
                PreferenceHelper.putBoolean("${AppSession.getDrataviaId()}showUserDialog", false)
            }
        }
    }

    private fun bindScores(score1: ScoreInfo?, score2: ScoreInfo?, score3: ScoreInfo?) {
        // linkedMapOf keeps insertion order, so entries arrive at the score view as remaining,
        // integrals, encourage. With only score2 and score3 present, it holds two entries in that
        // order.
        val scores = linkedMapOf<String, ScoreInfo>()
        com.orhanobut.logger.Logger.d("initScoreView")
        if (score1 != null) {
            scores["remaining"] = score1
        }
        if (score2 != null) {
            scores["integrals"] = score2
        }
        if (score3 != null) {
            scores["encourage"] = score3
        }
        // An empty map hides the container, yet bindScores below is still called with it.
        if (scores.size == 0) {
            (getCachedView(R.id.scoreContainer) as SettingScoreView?)?.gone()
        } else {
            (getCachedView(R.id.scoreContainer) as SettingScoreView?)?.visible()
        }
        (getCachedView(R.id.scoreContainer) as SettingScoreView?)?.bindScores(scores, disposables) {
            // it is a key and score pair handed back by the score view on click.
            val score = it.second
            if (score != null) {
                // The remaining entry opens level selection only when residueCourseNum is above 0.
                // With 0 or no user, it falls through to the URL below.
                if (it.first == "remaining" && (AppSession.getUser()?.residueCourseNum ?: 0) > 0) {
                    (hostActivity as? BasicActionCallback)?.selectLevel { }
                    return@bindScores
                }
                if (!score.url.isNullOrEmpty()) {
                    // The landscape flag is inverted: true becomes false, false becomes true, and
                    // null becomes true.
                    hostActivity?.startWebForResult(score.url, landscape = score.landscape?.not() ?: true)
                }
            }
        }
    }

    private fun bindCourseItems(courseItem: List<CourseItem>?) {
        // The course card is hidden for a null or empty list.
        if (courseItem == null || courseItem.isEmpty()) {
            (getCachedView(R.id.courseCard) as CardView).gone()
        } else {
            (getCachedView(R.id.courseCard) as CardView).visible()
            (getCachedView(R.id.courseContainer) as SettingCourseItem).bindItems(courseItem, disposables) { url, landscape, type ->
                when (type) {
                    "gift" -> {
                        // The gift type always opens the gift route and ignores the URL.
                        hostActivity?.let { (it as Context).startRouteActivity("gift/gift") }
                    }
                    else -> {
                        if (url.isNotBlank()) {
                            // Blank URLs are ignored, and landscape is passed inverted, as in
                            // bindScores.
                            hostActivity?.startWebForResult(url, immersive = true, landscape = landscape.not())
                        }
                    }
                }
            }
        }
    }

    /**
     * A null promotion hides its container. Otherwise the view receives the new value to display.
     */
    private fun bindPromotion(promotion: Promotion?) {
        if (promotion == null) {
            (getCachedView(R.id.promotionContainer) as UserInfoPromotion?)?.gone()
        } else {
            (getCachedView(R.id.promotionContainer) as UserInfoPromotion?)?.visible()
            (getCachedView(R.id.promotionContainer) as UserInfoPromotion).promotion = promotion
        }
    }

    /**
     * A null or empty group list hides the container. Otherwise the cards or list are built from
     * scratch.
     */
    private fun bindContentGroups(groups: List<List<CourseItem>?>?) {
        if (groups == null || groups.isEmpty()) {
            (getCachedView(R.id.contentContainer) as LinearLayout).gone()
        } else {
            buildContentCards(groups)
        }
    }

    /**
     * specialAlpha becomes showLastDivider: pad cards pass false, and the single phone list keeps
     * the default true.
     */
    private fun initRecyclerView(view: RecyclerView, itemList: List<CourseItem>, specialAlpha: Boolean = true) {
        val mSettingAdapter = SettingAdapter(context = requireContext(),
                courseItems = itemList,
                disposeBag = disposables,
                itemClick = { url, landscape, toPage ->
                    com.orhanobut.logger.Logger.d("itemClick url = $url,toPage = $toPage")
                    if (toPage == 0) {
                        // toPage 0 opens the URL, ignoring blank ones. Any other value opens
                        // SettingActivity with empty args.
                        if (url.isNotBlank()) {
                            hostActivity?.startWebForResult(url, immersive = true, landscape = landscape.not())
                        }
                    } else {
                        val activity = requireActivity()
                        val intent = Intent(requireActivity(), SettingActivity::class.java)
                        intent.putArgs(arrayOf())
                        activity.startActivityForResult(intent, null, null) {
                            // On return from SettingActivity, the host's onReady runs only while
                            // the fragment still has a context.
                            if (context != null) {
                                hostActivity?.onReady()
                            }
                        }
                    }
                },
                wechatClick = { buttonView ->
                    if (buttonView.isChecked) {
                        // A checked switch means wechat is bound. A confirm dialog appears, and
                        // only which == 1 starts the unbind route; other answers do nothing.
                        hostActivity?.let {
                            val message = getString(R.string.set_unbindwx_message)
                            it.showConfirmDialog(title = "解绑微信号", message = message) { which, _ ->
                                com.orhanobut.logger.Logger.d(which.toString())
                                if (which == 1) {
                                    hostActivity?.startRouteActivity("wechat", "type" to "unbind")
                                }
                            }
                        }
                    } else {
                        // For an unchecked switch, a local broadcast is sent first, then the bind
                        // route starts, and showBindDialog runs when that route returns a result.
                        BaseApplication.context.sendLocalBroadcast("mine", Pair("bind_wechat", "bind_wechat"))
                        hostActivity?.startRouteActivityForResult("wechat", "type" to "bind") {
                            showBindDialog()
                        }
                    }
                },
                showLastDivider = specialAlpha)
        // Nested scrolling is off so the list scrolls with its parent rather than by itself.
        view.layoutManager = LinearLayoutManager(requireContext())
        view.adapter = mSettingAdapter
        view.isNestedScrollingEnabled = false
    }

    /**
     * Existing children are removed first, so reloading settings does not stack duplicate cards.
     */
    private fun buildContentCards(groups: List<List<CourseItem>?>) {
        (getCachedView(R.id.contentContainer) as LinearLayout).visible()
        (getCachedView(R.id.contentContainer) as LinearLayout).removeAllViews()
        // On pad, each non-null group gets its own card and list. Null groups are skipped, but
        // index still counts them, so with groups [null, A] the first visible card A still gets
        // the top margin.
        if (AppSession.isPad()) {
            groups.forEachIndexed { index, list ->
                if (list != null) {
                    val recyclerView = RecyclerView(requireContext())
                    val cardView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_cardview, getCachedView(R.id.contentContainer) as LinearLayout?, false) as CardView
                    cardView.addView(recyclerView)
                    // The params that addView gave the recycler are reused and widened to full
                    // width with wrapped height.
                    recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
                        width = FrameLayout.LayoutParams.MATCH_PARENT
                        height = FrameLayout.LayoutParams.WRAP_CONTENT
                    }
                    (getCachedView(R.id.contentContainer) as LinearLayout).addView(cardView)
                    // Radius and elevation are set after the card is added. Here pt_24 and pt_5
                    // are read through dimen and converted to float.
                    cardView.radius = requireContext().dimen(R.dimen.pt_24).toFloat()
                    cardView.setCardElevation(requireContext().dimen(R.dimen.pt_5).toFloat())
                    cardView.layoutParams = (cardView.layoutParams as LinearLayout.LayoutParams).apply {
                        width = LinearLayout.LayoutParams.MATCH_PARENT
                        height = LinearLayout.LayoutParams.WRAP_CONTENT
                        // Only cards after the first index are spaced apart, by pt_12.
                        if (index != 0) {
                            topMargin = requireContext().dimenInt(R.dimen.pt_12)
                        }
                    }
                    initRecyclerView(recyclerView, list, false)
                }
            }
        } else {
            // On phone, one list is created and recorded in the field before the add is posted, so
            // a later call can make this post stale.
            val recyclerView = RecyclerView(requireContext())
            settingRecyclerView = recyclerView

            (getCachedView(R.id.contentContainer) as LinearLayout).post {
                // Only the list from the latest call is added.
                if (settingRecyclerView !== recyclerView) return@post
                // Any failure in the deferred add is printed and swallowed, leaving the container
                // without the list.
                try {
                    (getCachedView(R.id.contentContainer) as LinearLayout).addView(settingRecyclerView)
                    val params = (settingRecyclerView?.layoutParams as LinearLayout.LayoutParams).apply {
                        width = LinearLayout.LayoutParams.MATCH_PARENT
                        height = LinearLayout.LayoutParams.WRAP_CONTENT
                    }
                    settingRecyclerView?.layoutParams = params

                    // Phone layout shows all groups in a single list
                    val cl = arrayListOf<CourseItem>()
                    // All non-null groups are flattened into one list in order. For example, [[a,
                    // b], null, [c]] becomes [a, b, c].
                    groups.forEach {
                        if (it != null) {
                            it.forEach {
                                cl.add(it)
                            }
                        }
                    }
                    // The default showLastDivider of true applies to the single merged list.
                    initRecyclerView(settingRecyclerView!!, cl)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
    }

    /**
     * onlyHead true hides the medal. Otherwise the drawable named head_ plus the medal id is
     * looked up by name at run time.
     */
    private fun bindMedalIcon(onlyHead: Boolean) {
        if (onlyHead) {
            (getCachedView(R.id.medalHeadIv) as ImageView).invisible()
        } else {
            (getCachedView(R.id.medalHeadIv) as ImageView).visible()
            (getCachedView(R.id.medalHeadIv) as ImageView).setImageResource(resources.getIdentifier("head_${AppSession.getUser()?.encourageInfo?.abilityMedalId}", "drawable", context?.packageName))
        }
    }

    /**
     * Only the user-change action is handled; it reloads the user and settings. Other actions and
     * a null intent do nothing.
     */
    override fun dispatchIntent(intent: Intent?) {
        when (intent?.action) {
            "com.dratavia.abc.huawei.change.user" -> {
                onLazyLoad()
            }
        }
    }

    /**
     * The layout inflated for this fragment, which holds every id looked up through getCachedView.
     */
    override fun getLayoutId(): Int = R.layout.fragment_user_info

    override fun initData() {}

    /**
     * Created lazily on first lookup, and cleared, not dropped, when the view is destroyed.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * With no fragment view, it returns null without caching. A missing id is stored as null, and
     * the null check makes it be searched again on the next call.
     */
    override fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            val v = view ?: return null
            cachedView = v.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Clearing after super keeps views from a destroyed hierarchy from being served once the view
     * is created again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
