/*
 * Base class for full-screen dialog fragments that carry one optional data value of type T. It
 * inflates the subclass layout, mirrors the host activity's system UI flags onto the dialog
 * window, and then calls setupViews once the view exists. Views are looked up by id through a lazy
 * cache that is emptied in onDestroyView, right after releaseResources runs. setNotFloat and
 * attachData return the fragment so they can be chained before showInManager adds it.
 */
package com.dratavia.abc.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dratavia.core.R

abstract class BaseDialogFragment<T> : DialogFragment() {

    /**
     * JvmField makes this a plain JVM field with no generated accessors, so the explicit
     * getData/setData below do not clash with it.
     */
    @JvmField protected var data: T? = null
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Read only by applyStyle during onCreate, so setNotFloat must be called before the fragment
     * is created to have any effect.
     */
    private var notFloat = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStyle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = isDialogCancelable()
        // The layout is inflated with a null parent, so the root's layout params come from the
        // dialog window rather than from a container.
        return inflater.inflate(getLayoutId(), null)
    }

    abstract fun getLayoutId(): Int

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Copies the activity's system UI visibility flags onto the dialog's decor view, so
        // showing the dialog does not change the status or navigation bar state; setupViews runs
        // afterwards because it needs the inflated view.
        dialog?.window?.decorView?.systemUiVisibility = requireActivity().window.attributes.systemUiVisibility
        setupViews()
    }

    /**
     *  全屏对话框风格
     */
    open fun applyStyle() {
        setStyle(STYLE_NORMAL, if (notFloat) R.style.FullDialog_NotFloat else R.style.FullDialog)
    }

    /**
     *  将其绑定到 manager 上
     */
    open fun showInManager(manager: FragmentManager?) {
        // Sets DialogFragment's private flags to not dismissed and shown by this fragment, the
        // state show() would set, before adding it by hand.
        val dismissedField = DialogFragment::class.java.getDeclaredField("mDismissed")
        dismissedField.isAccessible = true
        dismissedField.setBoolean(this, false)
        val shownByMeField = DialogFragment::class.java.getDeclaredField("mShownByMe")
        shownByMeField.isAccessible = true
        shownByMeField.setBoolean(this, true)

        try {
            // Removing and adding in one transaction re-adds an instance that is already attached;
            // the tag is the concrete class's simple name, and a null manager makes every step a
            // no-op.
            val ft = manager?.beginTransaction()
            ft?.remove(this)
            ft?.add(this, this::class.java.simpleName)
            ft?.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 给对话框绑定数据
     */
    protected fun setData(data: T?) {
        this.data = data
    }

    /**
     * 获取对话框绑定的数据
     */
    protected fun getData(): T? {
        return data
    }

    /**
     * 给对话框绑定数据
     */
    open fun attachData(data: T): BaseDialogFragment<T> {
        this.data = data
        return this
    }

    /**
     * 使用非悬浮框的样式
     */
    open fun setNotFloat() : BaseDialogFragment<T> {
        notFloat = true
        return this
    }

    /**
     *  释放资源
     */
    abstract fun releaseResources()

    /**
     * 初始化视图
     */
    abstract fun setupViews()

    /**
     * 对话框是否可以将被取消，默认为 false
     */
    @Suppress("SameReturnValue")
    private fun isDialogCancelable(): Boolean {
        return false
    }

    /**
     * 获取视图
     */
    open fun getCachedView(id: Int): View? {
        // The map is created on first use; a cached null counts as a miss, so ids not found are
        // searched for again on later calls.
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view: View? = viewCache?.get(id)
        if (view == null) {
            // With no view yet, this returns null and caches nothing.
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache?.set(id, view)
        }
        return view
    }

    /**
     * 清除视图缓存
     */
    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Subclass cleanup runs before the cache is cleared, so releaseResources can still reach
        // cached views.
        releaseResources()
        clearViewCache()
    }
}
