/*
 * A base activity that runs one fixed startup order: set up the window, inflate the layout,
 * register a local broadcast receiver, call onPreInit, create the presenter, then run initViews
 * and loadData or onRestore. That last step runs either immediately or posted to the decor view.
 * Broadcasts that reach the receiver are fanned out to the hosted fragments through
 * dispatchIntent. Presenter callbacks follow onPause, onResume and onDestroy. On destroy the
 * receiver is unregistered and the disposables are disposed.
 */
package com.dratavia.core

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.abc.extensions.getLayoutId as layoutIdByName
import com.dratavia.abc.extensions.style
import io.reactivex.disposables.CompositeDisposable

@SuppressLint("Registered")
abstract class BaseActivity<T : PlaybackCallback> : AppCompatActivity() {

    /**
     * Disposed in onDestroy, and a disposed CompositeDisposable disposes anything added to it
     * later at once.
     */
    val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Created on first use and never cleared, so cached views live as long as the activity.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var dialog: Dialog? = null
    private var hostContext: Context? = null

    protected var presenter: T? = null

    fun setDialog(d: Dialog?) {
        this.dialog = d
    }

    /**
     * 在 onCreate() 之后调用，初始化成员变量
     */
    open fun onPreInit() {
    }

    /**
     * 获取布局文件的资源 id
     *
     * @return 资源id
     */
    open fun getLayoutId(): Int {
        return layoutIdByName()
    }

    /**
     * 是否将初始化工作延迟到视图绘制完毕之后
     *
     */
    open fun isDelayedInit(): Boolean {
        // With the default true, setupPage is posted to the decor view's queue, so initViews and
        // loadData run after onCreate returns rather than inside it.
        return true
    }

    /**
     * 新建 Presenter
     *
     * @return 新建的 Presenter
     */
    abstract fun createPresenter(): T?

    /**
     * 初始化视图组件
     */
    abstract fun initViews()

    /**
     * 在准备和视图都已经就绪之后调用，请求数据并执行处理逻辑
     */
    abstract fun loadData()

    /**
     * 定制窗口样式
     */
    @SuppressLint("SourceLockedOrientationActivity")
    open fun setupWindow() {
        if (isImmersive()) {
            // The hide-navigation and sticky-immersive flags are OR-ed into the existing window
            // flags, and only when isImmersive returns true.
            window.attributes = window.attributes.apply {
                // 设置导航栏覆盖
                systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
        window.style(this, getStatusBarStyle())

        // 方向锁定
        if (!isOrientationLocked()) {
            // This runs when isOrientationLocked returns false, the default, and takeIf yields
            // PORTRAIT when isPortrait is true and null otherwise. For example, on a phone with no
            // "isPortrait" extra the result is portrait, and on a pad it is landscape.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.takeIf { isPortrait() }
                    ?: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * 是否隐藏导航栏并进入沉浸模式
     */
    override fun isImmersive(): Boolean {
        // By default the immersive flags apply only on devices AppSession reports as a pad.
        return AppSession.isPad()
    }

    /**
     * 方向是否锁定
     * @return true 是，false 否
     */
    open fun isOrientationLocked(): Boolean {
        return false
    }

    /**
     * 是否为竖屏样式
     */
    open fun isPortrait(): Boolean {
        // The "isPortrait" extra of the launching intent wins, and without it a non-pad device
        // counts as portrait.
        return intent.getBooleanExtra("isPortrait", !AppSession.isPad())
    }

    /**
     * 状态栏样式
     */
    open fun getStatusBarStyle(): Int {
        return 0x0004
    }

    /**
     * 设定必须额外注册的Action
     * @return Action数组 默认空数组
     */
    open fun getExtraActions(): Array<String> {
        return arrayOf()
    }

    open fun onRestore() {
        // By default a restored page reloads data exactly as a fresh start does.
        loadData()
    }

    open fun dispatchIntent(intent: Intent?) {
        // Only top-level fragments are visited, and the safe casts skip any fragment of neither
        // base type. The core BaseFragment then passes the intent on to its own child fragments.
        supportFragmentManager.fragments.forEach {
            (it as? BaseFragment<*, *>)?.dispatchIntent(intent)
            (it as? com.dratavia.module.basic.BaseFragment<*, *>)?.onReceiveIntent(intent)
        }
    }

    @Suppress("RedundantVisibilityModifier")
    public open fun onReady() {
    }

    /**
     * Starts with the network-change action that GlobalBroadcast sends, and onCreate adds the
     * other actions.
     */
    private val actionFilter = IntentFilter("com.dratavia.abc.huawei.net.changed")

    private val connectReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            dispatchIntent(intent)
        }
    }

    protected val receiver: BroadcastReceiver
        get() = connectReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupWindow()

        setContentView(getLayoutId())

        hostContext = this

        actionFilter.addAction("com.dratavia.module.basic.wechat.return")
        actionFilter.addAction("com.dratavia.abc.huawei.not.tell")
        actionFilter.addAction("com.dratavia.abc.huawei.not.tell.cancle")
        actionFilter.addAction("com.dratavia.abc.huawei.change.user")
        getExtraActions().forEach { actionFilter.addAction(it) }

        // LocalBroadcastManager delivers only broadcasts sent inside this process through the same
        // manager. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectReceiver, actionFilter)

        onPreInit()

        // The presenter is created after onPreInit, so fields set there are available to
        // createPresenter.
        presenter = createPresenter()
        if (isDelayedInit()) {
            window.peekDecorView().post { setupPage(savedInstanceState) }
        } else {
            setupPage(savedInstanceState)
        }
    }

    open fun getCachedView(@IdRes id: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        // getOrPut treats a stored null as missing, so an id that finds no view is looked up again
        // on every call.
        return viewCache!!.getOrPut(id) {
            findViewById<View>(id)
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectReceiver)
        super.onDestroy()
        presenter?.onStop()
        disposables.dispose()
        disposables.clear()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onComplete()
    }

    private fun setupPage(savedInstanceState: Bundle?) {
        initViews()
        // A non-null saved state means the activity is being recreated, so onRestore runs instead
        // of loadData.
        if (savedInstanceState == null) loadData() else onRestore()
    }
}
