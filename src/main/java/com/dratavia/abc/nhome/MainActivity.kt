/*
 * Hosts the home screen: a row of radio tabs in a CustomRadioGroup drives a ViewPager2, and the
 * pages come from route lookups that differ between phone and pad. The tab listener puts the mine
 * tab behind login and a parent confirmation. Observers on the user and token LiveData pick the
 * first tab once and keep the header and tab state in step with login. Incoming intents and click
 * actions lead to tabs, web pages, videos or other screens. A hidden five-tap entry opens a test
 * dialog whose scan result is fetched and launched as a lesson, and page popups are requested from
 * the server one second after a request, keeping only the latest job.
 */
package com.dratavia.abc.nhome

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.jakewharton.rxbinding2.widget.checkedChanges
import com.king.zxing.CaptureActivity
import com.orhanobut.logger.Logger
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseActivity
import com.dratavia.core.Marker
import com.dratavia.core.PlaybackCallback
import com.dratavia.core.R
import com.dratavia.core.SuperDialog
import com.dratavia.abc.bean.LessonSource
import com.dratavia.abc.dialog.ParentConfirmDialog
import com.dratavia.abc.dialog.SelectLevelDialog2
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.setTextSelection
import com.dratavia.abc.extensions.showLoading
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.abc.extensions.startWebForResult
import com.dratavia.abc.extensions.startActivityForResult
import com.dratavia.abc.extensions.putArgs
import com.dratavia.abc.nhome.fragment.PhoneUserInfoFragment
import com.dratavia.abc.nhome.views.CustomRadioGroup
import com.dratavia.abc.nroom.RoomActivity
import com.dratavia.abc.singleactivity.EmptyActivity
import com.dratavia.abc.singleactivity.SimpleVideoActivity
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.NetworkUtils
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.web.X5WebView
import com.dratavia.annotation.BindPath
import com.dratavia.main_course.CourseActivity
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.BasicViewCallback
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.bean.ClickTopage
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.dispatchClickTopage
import com.dratavia.module.basic.extension.checkAllPermission
import com.dratavia.module.basic.extension.loadCircle
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.VISIBLE_OR_GONE
import com.dratavia.module.basic.extension.showPopUp
import com.dratavia.module.basic.route.DrataviaRoute
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@BindPath(name = "app/main")
class MainActivity : BaseActivity<PlaybackCallback>(), NhomeCallback, X5WebView, BasicViewCallback, BasicActionCallback {

    /**
     * Set by onRestart and consumed by onConfigurationChanged, so the empty activity is started at
     * most once per restart.
     */
    private var restarted: Boolean = false

    /**
     * Set when a login started from the mine tab succeeds, so the first user emission does not
     * override the tab with its automatic phone choice.
     */
    private var pendingTabReset: Boolean = false

    /**
     * Guards the automatic first-tab choice in the user observer so it runs on the first emission
     * only.
     */
    private var initialized: Boolean=false

    /**
     * Kept so the text watcher and onActivityResult can read the test dialog's fields and switches
     * after it is shown.
     */
    private var testDialog: DialogFragment? = null

    /**
     * Holds the pending popup request; showPagePopUps and onPause cancel it, so at most one
     * request is in flight.
     */
    private var pageJob: Job? = null

    /**
     * Receives back presses in place of the default handling.
     */
    private val mainInit=MainInit(this)

    /**
     * Called by the tab group with the chosen button id and a consume callback; passing true lets
     * the check stand, and passing false rejects it.
     */
    private val radioCheckListener: (CustomRadioGroup, Int?, (Boolean) -> Unit) -> Unit = { group, id, consume ->
        if (id == R.id.main_tab_mine) {
            if (AppSession.isLogin()) {
                ParentConfirmDialog().setNotFloat().show(
                    supportFragmentManager
                ) { allowed ->
                    consume(allowed)
                    if (allowed) {
                        findViewById<ViewPager2>(R.id.mainViewPager)?.setCurrentItem(3, false)
                    }
                }
            } else {
                // The tab is rejected at once. A successful login then checks the mine button
                // again, which re-enters this listener in the logged-in branch and shows the
                // parent dialog.
                consume(false)
                requireLogin {
                    if (it) {
                        pendingTabReset = true
                        findViewById<RadioButton>(R.id.main_tab_mine).isChecked = true
                    }
                }
            }
        } else {
            consume(true)
            if (AppSession.isPad()) {
                // On pad, every tab is marked selected while lesson or ket is chosen, and none is
                // otherwise.
                group.children.forEach { item:View ->
                    item.isSelected = id==R.id.main_tab_lesson||id==R.id.main_tab_ket
                }
                if (id!=R.id.main_tab_lesson&&id!=R.id.main_tab_ket){
                    // Leaving lesson and ket restores the default tab background that onCurrentUrl
                    // may have replaced.
                    findViewById<ImageView>(R.id.mainBlurView)?.setImageResource(R.drawable.main_tab_pad_bac)
                }
            }
            findViewById<ViewPager2>(R.id.mainViewPager)?.also {
                // Maps the button to a page, for example subject goes to page 3 on pad and page 2
                // on phone. Ket and any other id fall to page 2.
                val currentItem = when (id) {
                    R.id.main_tab_mine -> {
                        trackEvent(
                            if (AppSession.isPad()) "home_pad" else "home_phone",
                            "tab_mine",
                            null
                        )
                        3
                    }
                    R.id.main_tab_home -> 0
                    R.id.main_tab_expend -> 4
                    R.id.main_tab_subject -> if (AppSession.isPad()) 3 else 2
                    R.id.main_tab_lesson -> {
                        trackEvent(
                            if (AppSession.isPad()) "home_pad" else "home_phone",
                            "tab_course",
                            null
                        )
                        1
                    }
                    else -> 2
                }
                it.setCurrentItem(currentItem, false)
            }
        }
    }
    /**
     * Builds the pager pages by position; positions 0 to 3 differ between pad and phone, and 4 and
     * above are the same on both.
     */
    private val pagerAdapter = object : FragmentStateAdapter(this@MainActivity) {
        // Level handed to the pad path page; -1 means none is pending.
        private var pendingLevel = -1
        fun setPendingLevel(level: Int){
            pendingLevel = level
        }
        override fun getItemCount(): Int {
            // The page count equals the number of tab buttons, so every tab has a page position.
            return findViewById<CustomRadioGroup>(R.id.main_tab_group).childCount
        }

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> if (AppSession.isPad())
                    DrataviaRoute.instance.getFragment("main/home_pad")
                else
                    DrataviaRoute.instance.getFragment("main/home")
                1 -> if (AppSession.isPad())
                    // Only this pad page receives the pending level, as its "level" argument.
                    DrataviaRoute.instance.getFragment("main/path").withArgs("level" to pendingLevel)
                else
                    DrataviaRoute.instance.getFragment("main/lesson")
                2 -> if (AppSession.isPad())
                    DrataviaRoute.instance.getFragment("main/special")
                else
                    DrataviaRoute.instance.getFragment("main/expend")
                3 -> if (AppSession.isPad())
                    DrataviaRoute.instance.getFragment("main/theme")
                else
                    PhoneUserInfoFragment()
                4 -> DrataviaRoute.instance.getFragment("main/expend")
                else -> WordFragment().withArgs(
                    "url" to "https://www.courses.example/onlinepages/course_assist/wordcard/"
                )
            }.also {
                // Every createFragment call, for any position, clears the pending level, so it
                // reaches at most one created page.
                pendingLevel = -1
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * Fixed true; no connectivity check is made here.
     */
    override fun isNetworkAvailable(): Boolean {
        return true
    }

    override fun isPageVisible(): Boolean {
        return true
    }

    override fun loadData() {
    }

    override fun initViews() {
        BaseApplication.context.sendMTAEvent("dratavia_home_enter")
        // Resizes each tab's top drawable to a pt_48 square on pad; compoundDrawables index 1 is
        // the top drawable, and setCompoundDrawables keeps those bounds.
        if (AppSession.isPad()) {
            val size = dimenInt(R.dimen.pt_48)
            findViewById<CustomRadioGroup>(R.id.main_tab_group).children.forEachIndexed { _, view ->
                (view as RadioButton).apply {
                    compoundDrawables[1].apply {
                        setBounds(0, 0, size, size)
                    }.let {
                        setCompoundDrawables(null, it, null, null)
                    }
                }

            }
        }

        findViewById<CustomRadioGroup>(R.id.main_tab_group)?.also {
            findViewById<ViewPager2>(R.id.mainViewPager)?.setAdapter(pagerAdapter)
            // Keeps up to three pages on each side alive once they are created.
            findViewById<ViewPager2>(R.id.mainViewPager)?.setOffscreenPageLimit(3)
            // Swiping is turned off, so pages change only through the tab listener or
            // setCurrentItem calls.
            findViewById<ViewPager2>(R.id.mainViewPager)?.setUserInputEnabled(false)
            it.checkedChangedListener = radioCheckListener
            AppSession.getUserLiveData().observe(this, Observer { user ->
                "已经初始化了：$initialized 剩余节数：${user?.remaining} 用户ID：${AppSession.getDrataviaId()}".print("tester")
                 // First emission only. On pad the user's padPage is used, defaulting to 0. On
                 // phone the lesson tab is chosen when the user has remaining sessions above 0,
                 // else home. Example: remaining 5 selects tab 1.
                 if (!initialized){
                    if(AppSession.isPad()){
                        selectTab(user?.padPage?:0)
                    }else if(!pendingTabReset) {
                        val position = if (user != null && user.remaining > 0)
                            1
                        else
                            0
                        selectTab(position)
                        // Reached only when pendingTabReset is already false; a true flag is left
                        // as it is.
                        pendingTabReset = false
                    }
                   // Set even when the phone branch is skipped, so a pending reset also cancels
                   // the automatic choice for good.
                   initialized=true
                }
                findViewById<TextView>(R.id.mainUserName)?.text= user?.eng_name
                findViewById<ImageView>(R.id.mainUserHead)?.also {
                    it.loadCircle(user?.photo, if (AppSession.isLogin()) R.drawable.user_head else R.drawable.app_user_head_pad)
                }
                // Looks up a drawable named head_ followed by the medal id; getIdentifier returns
                // 0 when no such resource exists.
                findViewById<ImageView>(R.id.mainUserMedal)?.setImageResource(
                    resources.getIdentifier(
                        "head_${user?.encourageInfo?.abilityMedalId}",
                        "drawable",
                        packageName
                    )
                )
            })
        }
        // The pager neither saves nor restores its own state across recreation.
        findViewById<ViewPager2>(R.id.mainViewPager).isSaveEnabled = false
        findViewById<View>(R.id.mainUserClick)?.also {
            it.onClick { _ ->
                if (AppSession.isLogin()) {
                    // Opening the mine screen needs login plus parent approval, the same gate as
                    // the mine tab.
                    ParentConfirmDialog().setNotFloat().show(
                        supportFragmentManager
                    ) { allowed ->
                        if (allowed)
                            startRouteActivity("app/mine")
                    }
                } else {
                    requireLogin()
                }
            }
        }
        // Runs on each token change. The register banner shows only while logged out, and logging
        // out forces the home tab.
        AppSession.getTokenLiveData().observe(this, Observer {
            findViewById<LinearLayout>(R.id.mainUserRegister)?.VISIBLE_OR_GONE(!AppSession.isLogin())
            findViewById<RadioButton>(R.id.main_tab_mine)?.also {
                findViewById<CustomRadioGroup>(R.id.main_tab_group).updateCheckedId(it.id, !AppSession.isLogin())
            }
            if (!AppSession.isLogin()) {
                findViewById<RadioButton>(R.id.main_tab_home).isChecked=true
            }
        })
        findViewById<LinearLayout>(R.id.mainUserRegister)?.also {
            it.onClick { _ ->
                findViewById<View>(R.id.mainUserClick)?.performClick()
            }
        }
        // Every tap counts toward the five-tap trigger for the test dialog in onTestEntryTap().
        findViewById<View>(R.id.mainTest)?.setOnClickListener {
            onTestEntryTap()
        }
    }

    /**
     * On API 21 and above the navigation bar is set to white; the returned style code is 4 on pad
     * and 2 on phone.
     */
    override fun getStatusBarStyle(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.WHITE
        }
        // Pad and phone ask the base class for different style codes.
        return if (AppSession.isPad()) 4 else 2
    }

    override fun onBackPressed() {
       mainInit.onBackPressed()
    }

    /**
     * Selecting tab 0 fires the tab listener, which shows page 0.
     */
    override fun onReady() {
        selectTab(0)
    }

    /**
     * Number of taps that must fall inside clickWindowMillis to open the test dialog.
     */
    private val testPanelTaps = 5
    private val clickWindowMillis = 3000
    /**
     * Sliding window of the most recent tap times, with the oldest first.
     */
    private var clickTimestamps = LongArray(testPanelTaps)
    override fun onTestEntryTap() {
        // 当用户点击button，则将本次点击的时间插入到数组中并舍弃最旧的时间
        System.arraycopy(clickTimestamps, 1, clickTimestamps, 0, clickTimestamps.size - 1)
        clickTimestamps[clickTimestamps.size - 1] = SystemClock.uptimeMillis()
        // 如果用户在3秒内点击了五次，则弹出测试对话框
        if (clickTimestamps[0] >= SystemClock.uptimeMillis() - clickWindowMillis) {
            // Resetting the window means the next dialog needs five fresh taps.
            clickTimestamps = LongArray(testPanelTaps) // 清空点击时间
            SuperDialog.Builder(this).setStyleRes(R.layout.dialog_test)
                    .setCancelable(false)
                    .setInitView { dialogFragment, builder ->
                        testDialog = dialogFragment
                        // Prefills the field with the current mode number.
                        dialogFragment.requireView().findViewById<EditText>(R.id.home_test_et).setTextSelection(AppSession.getMode().toString())
                        dialogFragment.requireView().findViewById<ImageView>(R.id.home_test_close)
                                .setOnClickListener { builder?.dismiss() }
                        dialogFragment.requireView().findViewById<TextView>(R.id.home_test_sao).setOnClickListener {
                            // The QR scanner starts only after permissions are granted; its result
                            // comes back in onActivityResult.
                            checkAllPermission {
                                startActivityForResult(
                                        Intent(
                                                this,
                                                CaptureActivity::class.java
                                        ), 8002
                                )
                            }
                        }
                        // Every switch change, including the initial value that checkedChanges
                        // emits, is written to AppSettings.lessonSelected.
                        dialogFragment.requireView()
                            .findViewById<Switch>(R.id.home_test_jump_teacher)
                            .checkedChanges()
                            .subscribe(JumpTeacherSwitchListener)
                        dialogFragment.requireView()
                                .findViewById<EditText>(R.id.home_test_et)
                                .addTextChangedListener(object : TextWatcher {
                                    override fun afterTextChanged(s: Editable?) {
                                        testDialog?.also {
                                            val tex = it.requireView()
                                                    .findViewById<EditText>(R.id.home_test_et)?.text?.toString()
                                            // Only non-empty text updates the mode, so clearing
                                            // the field keeps the previous mode.
                                            if (tex?.isNotEmpty() == true)
                                                AppSession.setMode(tex.toInt())
                                        }
                                    }

                                    override fun beforeTextChanged(
                                        s: CharSequence?,
                                        start: Int,
                                        count: Int,
                                        after: Int
                                    ) {
                                    }

                                    override fun onTextChanged(
                                        s: CharSequence?,
                                        start: Int,
                                        before: Int,
                                        count: Int
                                    ) {
                                    }
                                })
                        dialogFragment.requireView().findViewById<Button>(R.id.homeTest)
                            .setOnClickListener {
                                // Opens the web demo page bundled in the app's assets.
                                openWebActivity(
                                    "file:///android_asset/web/demo.html",
                                    false
                                )
                            }
                    }.show()
        }
    }

    override fun setTitleText(title: String?) {
    }

    override fun onCurrentUrl(tabImage: String) {
        // Shows the given image behind the tabs, with the default tab background as placeholder.
        findViewById<ImageView>(R.id.mainBlurView)?.loadNormal(tabImage,R.drawable.main_tab_pad_bac,true)
    }

    override fun setLoading(isLoading: Boolean) {
        // The tab group is visible exactly while isLoading is true.
        findViewById<Group>(R.id.mainTabs)?.VISIBLE_OR_GONE(isLoading)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles any request code; only results carrying a SCAN_RESULT string are used.
        if (data != null) {
            val bundle = data.extras
            if (bundle == null) {
                return
            }
            val result = bundle.getString("SCAN_RESULT")
            if (result == null) {
                return
            }
            (this.testDialog?.requireView()?.findViewById(R.id.home_test_work) as? Switch)?.also {
                if (it.isChecked) {
                    // Modes above 1 add a fragment, for example mode 3 opens result#2; modes of 1
                    // or below open the scanned text unchanged.
                    val url = if (AppSession.getMode() > 1)
                        "$result#${AppSession.getMode() - 1}"
                    else
                        result
                    val orientation =
                        testDialog?.requireView()?.findViewById<Switch>(R.id.home_test_work_oritation)?.isChecked == true
                    startWebForResult(
                            url, video = true,
                            needClose = true, confirm = false,
                            compact = true,
                        landscape = orientation, left = 0
                    )
                    return
                }
            }
            // Otherwise the scanned text is fetched as a URL behind a loading indicator, and the
            // response must be JSON that describes a lesson.
            showLoading(observable = NetworkUtils.fetchUrlAsync(result), onResult = { it, e ->
                if (e != null) {
                    toast(e.localizedMessage)
                    return@showLoading
                }
                val s = it as String
                if (s.isEmpty()) {
                    toast("二维码失效了，请检查是否连接了公司wifi")
                    return@showLoading
                }
                try {
                    val json = JsonHelper(s)
                    // Uses the first courseList entry, or the lesson field when there is no list.
                    // An empty list throws here and ends in the catch below.
                    val lesson = (json.getStringList("courseList")?.get(0)
                        ?: json.getString("lesson"))
                    // A courseware type of "cocos" opens the course screen with the scan URL and
                    // mode; any other type opens the room screen.
                    if (AppSession.getGson().fromJson(lesson, LessonSource::class.java).run {
                            coursewareType
                        } == "cocos") {
                        val intent = Intent(this, CourseActivity::class.java)
                        intent.putArgs(arrayOf("course" to lesson, "course_url" to result,"testIndex" to AppSession.getMode()))
                        startActivity(intent)
                    } else {
                        val needReplay: Boolean =
                            testDialog?.requireView()?.findViewById<Switch>(R.id.home_test_replay)?.isChecked == true
                        val intent = Intent(this, RoomActivity::class.java)
                        intent.putArgs(arrayOf("course" to lesson, "replay" to needReplay))
                        startActivity(intent)
                    }
                } catch (ex: Throwable) {
                    // Any parse or launch failure shows a toast suggesting the scan-to-web switch.
                    ex.printStackTrace()
                    toast("错误，如果要进网页请打开<扫码进网页>开关")
                }
            })
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Marks that the activity came back from the stopped state, for onConfigurationChanged.
        restarted = true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.d("main onNewIntent")
        val target = intent?.getStringExtra("where")
        // The "where" extra picks a tab; unknown values are ignored.
        if (target != null) {
            when (target) {
                "to_home" -> selectTab(0)
                "to_path" -> {
                    // The course fragment call is posted so it runs after the tab switch has been
                    // handled.
                    selectTab(1)
                    findViewById<ViewPager2>(R.id.mainViewPager)?.post {
                        findMycourseFragment()?.onEvent(1)
                    }
                }
                "to_course" -> {
                    // target is non-null only when intent is, so the !! holds. The level defaults
                    // to the user's course position level, or 0.
                    val level = intent!!.getIntExtra("level",AppSession.getUser()?.course_position?.level?:0)
                    // Must come before selectTab(1), so a path page created for this switch
                    // receives the level.
                    pagerAdapter.setPendingLevel(level)
                    selectTab(1)
                    findViewById<ViewPager2>(R.id.mainViewPager)?.apply {
                        // Waits one second so the course fragment can be created before it is told
                        // to update to this level.
                        postDelayed({
                            findMycourseFragment()?.onEvent(0, "update" to true,"level" to level)
                        }, 1000)
                    }

                }
                "to_book" -> {
                    selectTab(2)
                }
                "to_mine" -> {
                    selectTab(3)
                }
                "login_password" -> {
                    selectTab(0)
                    openLogin(false) {}
                }
            }
        }
    }

    /**
     * Returns the first attached BaseFragment tagged "mycourse", or null while that page has not
     * been created.
     */
    private fun findMycourseFragment(): BaseFragment<*, *>? =
            supportFragmentManager.fragments.filterIsInstance<BaseFragment<*, *>>().firstOrNull {
                it.pageTag == "mycourse"
            }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 横屏且页面经过重启时，启动空 Activity
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && restarted) {
            restarted = false
            val intent = Intent(this, EmptyActivity::class.java)
            startActivity(intent) //启动空activity
        }
    }

    /**
     * Logged-in users get "_login" appended to the event name, and the parameter value is s, or
     * param1 when s is null. Example: trackEvent("home_pad", "tab_mine", null) when logged in
     * sends home_pad_login with tab_mine → tab_mine.
     */
    fun trackEvent(eventName: String, param1: String, s: String?) {
        if (AppSession.isLogin()) {
            BaseApplication.context.sendMTAEvent("${eventName}_login",
                    param1 to (s ?: param1)
            )
        } else {
            BaseApplication.context.sendMTAEvent(eventName, param1 to (s ?: param1))
        }
    }

    override fun handleClickAction(clickAction: ClickAction) {
        // Actions flagged needLogin open login instead and are dropped; they are not replayed
        // after login.
        if (clickAction.needLogin && !AppSession.isLogin()) {
            requireLogin()
            return
        }
        when (clickAction.action) {
            ActionType.LOGIN -> {
                requireLogin()
            }
            ActionType.WEB -> {
                startWebForResult(
                    clickAction.url,
                    clickAction.cid ?: "",
                    landscape = clickAction.isLandscape
                )
            }
            ActionType.VIDEO -> {
                startActivityForResult(
                    Intent(this, SimpleVideoActivity::class.java).putExtra("url", clickAction.url), null, null
                ) {}
            }
            ActionType.C_MINE -> {
                // Switches to the course page and calls the fragment immediately, so nothing is
                // called when that page has not been created yet.
                findViewById<ViewPager2>(R.id.mainViewPager)?.setCurrentItem(1, false)
                findMycourseFragment()?.onEvent(0)
            }
            ActionType.C_PATH -> {
                findViewById<ViewPager2>(R.id.mainViewPager)?.setCurrentItem(1, false)
                findMycourseFragment()?.onEvent(1)
            }
            ActionType.C_STEP -> {
                // Action types without a branch do nothing.
                startRouteActivity("step/step", "cid" to clickAction.cid)
            }
            ActionType.SONG -> {
                startRouteActivity("music/music")
            }
            else -> {
            }
        }
    }

    override fun selectLevel(levelCallback: (Int) -> Unit) {
        // Fetches the default levels on the IO scheduler and shows the level dialog on the main
        // thread. levelCallback runs only when that dialog finishes.
        val disposable = AppSettings.api.getDefaultLevel().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer {
                    // Only code 200 shows the dialog, and its data must be non-null; other codes
                    // show a retry toast.
                    if (it.code == 200) {
                        SelectLevelDialog2().setNotFloat().attachData(it.data!!).showInManager(
                            supportFragmentManager, finish = levelCallback
                        )
                    } else {
                        toast("网络请求失败，请稍后重试")
                    }

                },
                Consumer {
                    toast("网络错误，请检查网络")
                })
        // Adds the subscription to the activity's disposables.
        disposable.addTo(disposables)
    }

    fun showPagePopUps(pageName: String) {
        // Cancelling first means rapid page changes leave only the last page's request running.
        pageJob?.cancel()
        pageJob = GlobalScope.launch {
            try {
                // The one-second delay lets the target fragment attach, and a cancel during it
                // drops the request.
                delay(1000)
                // Sends the page name, 1 or 0 for whether the beginner guide has been shown, and
                // the stored exist flag.
                val result = EventTracker.basicApiService.appDialog(pageName, if (AppSettings.shownBeginGuide) 1 else 0, AppSession.getExistFlag())
                when (result.code) {
                    200 -> {
                        withContext(Dispatchers.Main) {
                            if (pageName == "index") {
                                // The exist flag is cleared after the index page has been answered
                                // once.
                                AppSession.setExistFlag(0)
                            }
                            // Popups go to the attached fragment whose pageTag equals the page
                            // name; if none is found, the result is discarded.
                            supportFragmentManager.fragments.filterIsInstance<BaseFragment<*, *>>().firstOrNull {
                                it.pageTag == pageName
                            }?.also { fragment ->
                                result.data?.let { res ->
                                    fragment.dialogManager.also { manager ->
                                        res.forEach {
                                            val dialog = it.showPopUp()
                                            if (dialog != null) {
                                                // Queued in the fragment's dialog manager under the
                                                // popup key.
                                                manager.enqueue(dialog, it.popupKey)
                                            } else if (it.popUpType == "newbieGuide") {
                                                if (AppSession.isPad()) {
                                                    if (!PreferenceHelper.getBoolean(it.popupKey + "_home", false)) {
                                                        AppSettings.shownBeginGuide = false
                                                    }
                                                } else {
                                                    if (!PreferenceHelper.getBoolean(it.popupKey, false)) {
                                                        AppSettings.shownBeginGuide = false
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                    // Code 499 logs a logged-in user out and posts tab 0 as the current index.
                    499 -> {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }
                    else -> {
                        // Thrown only to reach the catch below, which prints it along with any
                        // cancellation or network error.
                        throw BasicException(result.msg ?: "服务器异常")
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // Stops a pending popup request so popups are not shown for a page that is no longer in
        // front.
        pageJob?.cancel()
        "Activity onPause ${this.javaClass.simpleName}".print("tester")
    }

    override fun handleClickToPage(clickTopage: ClickTopage) {
        dispatchClickTopage(clickTopage)
    }

    override fun setupWindow() {
        super.setupWindow()
        if (!AppSession.isPad()) {
            // Phones get the window hardware acceleration flag; pad keeps the base setup.
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each onCreate, including a recreation, starts the splash route and forwards the
        // push_extra string.
        startRouteActivity("splash/activity","push_extra" to intent.getStringExtra("push_extra"))
    }

    override fun getExtraActions(): Array<String> {
        return arrayOf("com.dratavia.abc.huawei.lesson.card")
    }

    // With no connection, the retry screen checks the server until it answers.
    override fun dispatchIntent(intent: Intent?) {
        super.dispatchIntent(intent)
        // isConnect defaults to true, so a broadcast without that extra never opens the retry
        // screen.
        if (intent?.action == "com.dratavia.abc.huawei.net.changed" && !intent.getBooleanExtra("isConnect", true)) {
            startActivity(Intent(this, NetRetryActivity::class.java))
        }
    }

    override fun createPresenter(): PlaybackCallback? {
        // No presenter is used.
        return null
    }

    override fun hideBackButton() {
    }

    override fun restoreBackButton() {
    }

    override fun requestPagePopUps(msg: String) {
        showPagePopUps(msg)
    }

    override fun showBackButton() {
    }

    override fun showLoading() {

    }

    override fun hideLoading() {
    }

    /**
     * Opens login; the optional callback receives whether login succeeded.
     */
    fun requireLogin(callback: ((Boolean) -> Unit)? = null) {
        openLogin(false) { loginSuccess ->
            callback?.also { it(loginSuccess) }
        }
    }

    /**
     * Checks a tab button, and the tab listener then moves the pager. Indexes 0 to 2 pick home,
     * lesson and subject, and any other value picks mine, which goes through the login and parent
     * gate.
     */
    fun selectTab(index: Int) {
        when (index) {
            0 -> {
                findViewById<RadioButton>(R.id.main_tab_home)?.isChecked = true
            }
            1 -> {
                findViewById<RadioButton>(R.id.main_tab_lesson)?.isChecked = true
            }
            2 -> {
                findViewById<RadioButton>(R.id.main_tab_subject)?.isChecked = true
            }
            else -> {
                findViewById<RadioButton>(R.id.main_tab_mine)?.isChecked = true
            }
        }
    }
}
