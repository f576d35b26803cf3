/*
 * A base fragment that works alongside BaseActivity. onActivityCreated runs initViews,
 * createPresenter and initData in that order. The host activity is tracked from attach to detach.
 * Intents are passed down to child fragments. onLazyLoad runs when the fragment is shown again, or
 * when it resumes visible while needsLoad is set. The presenter, callback and view cache go with
 * the view, and the disposables go with the fragment.
 */
package com.dratavia.core

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.dratavia.abc.extensions.getLayoutId as layoutIdOfFragment
import com.dratavia.abc.utils.JsonHelper
import io.reactivex.disposables.CompositeDisposable

abstract class BaseFragment<T : PlaybackCallback, A : BaseActivity<*>> : Fragment() {

    @Suppress("RedundantVisibilityModifier")
    protected val disposables: CompositeDisposable = CompositeDisposable()
    private var viewCache: HashMap<Int, View?>? = null
    protected var presenter: T? = null
    /**
     * Starts true and becomes true again on every pause. Nothing here resets it, so every visible
     * resume calls onLazyLoad.
     */
    private var needsLoad: Boolean = true  // 是否需要加载数据
    var title: String = ""

    open var hostActivity: A? = null

    init {
        // Arguments are set at construction, so callers can put values into them before the
        // fragment is attached.
        arguments = Bundle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent drops the layout_ attributes of the layout's root view.
        return inflater.inflate(getLayoutId(), null)
    }

    open fun getLayoutId(): Int {
        return layoutIdOfFragment()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initViews()
        // initViews runs before the presenter exists, so it must not use the presenter.
        presenter = createPresenter()
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.onStop()
        presenter = null
        callback = null

        clearViewCache()
    }

    open fun dispatchIntent(intent: Intent?) {
        childFragmentManager.fragments.forEach {
            (it as? BaseFragment<*, *>)?.dispatchIntent(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        disposables.clear()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast to A is unchecked and erased, so a host of the wrong type only fails later,
        // where hostActivity is used as its concrete class.
        this.hostActivity = activity as A
    }

    override fun onDetach() {
        super.onDetach()
        this.hostActivity = null
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * 新建 Presenter
     *
     * @return 新建的 Presenter
     */
    abstract fun createPresenter(): T?

    /**
     * 在 onActivityCreated() 中调用，初始化视图组件
     */
    abstract fun initViews()

    /**
     * 在准备和视图都已经就绪之后调用，请求数据并执行处理逻辑
     */
    abstract fun initData()

    /**
     * 当页面重新可见时调用，默认不做处理
     */
    open fun onLazyLoad() {
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun getCachedView(@IdRes id: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        return viewCache!!.getOrPut(id) {
            // Returns null before the view exists or after it is destroyed, and such null results
            // are looked up again on the next call.
            view?.findViewById(id)
        }
    }

    override fun onPause() {
        super.onPause()
        needsLoad = true
    }

    override fun onResume() {
        super.onResume()
        // A hidden fragment skips the lazy load on resume.
        if (!isHidden) {
            if (needsLoad) {
                onLazyLoad()
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs every time the fragment is shown, whether or not needsLoad is set.
        if (!hidden) onLazyLoad()
    }

    open var callback: ((JsonHelper) -> Unit)? = null
}
