/*
 * Base for fragment-hosted dialogs that carry a typed payload, own a main-thread coroutine scope
 * and can be chained so that one dialog's destruction shows the next. Callers set data with
 * withData or withArguments and then show through showSafely, which adds the fragment in a
 * transaction; DialogHost.show routes there too. Once the activity exists, window styling, cancel
 * rules and animations are applied before the subclass's initViews runs. findViewCached serves
 * lookups from a cache that is cleared together with releaseViews when the view is destroyed, and
 * onDestroy fires the callbacks, shows parentDialog and drops references.
 */
package com.dratavia.module.basic.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dratavia.core.AppSession
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.R
import com.dratavia.module.basic.extension.putArgs
import com.dratavia.module.basic.extension.setFullScreen
import com.dratavia.module.basic.extension.setTranslucent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * with fragmentManager
 */
abstract class BaseDialog<T>
    : DialogFragment(),
    DialogManager.Companion.DialogHost, CoroutineScope by MainScope() {
    /**
     * Used by DialogQueueManager to reject a second queued dialog with the same tag; a null tag is
     * never treated as a duplicate there.
     */
    var dialogTag: String? = null

    /**
     * Shown through this dialog's fragment manager once this one is destroyed, which is how
     * DialogQueueManager advances its queue.
     */
    var parentDialog: BaseDialog<*>? = null
    var onDestroyCallback: ((BaseDialog<*>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setStyle(STYLE_NORMAL, this.getThemeResId())
    }

    open fun getThemeResId() = R.style.BaseDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        //set style
        if (isImmersive()) {
            this.dialog?.window?.setFullScreen()
        } else {
            val act = this.activity
            if (act is BaseActivity<*> && act.isLightStatusBar()) {
                this.dialog?.window?.setFullScreen()
            }
        }
        dialog?.window?.setTranslucent()
        // Back cancellation and click dismissal are controlled separately, though both default to
        // isDialogCancelable, which returns false.
        isCancelable = isBackCancelable()
        //set WindowAnimations
        getWindowAnimations()?.let { dialog?.window?.setWindowAnimations(it) }
        initViews()
        // a cancelable dialog is dismissed by a click on its root view
        if (isOutsideCancelable()) {
            view?.setOnClickListener {dismiss()}
        }
    }

    protected var data: T? = null

    private var dismissCallback: (()->Unit)? = null

    private val viewCache by lazy {
        HashMap<Int, View?>()
    }

    open fun showSafely(manager: FragmentManager?): BaseDialog<T> {
        // Sets DialogFragment's private mDismissed and mShownByMe flags by reflection, then adds
        // this fragment under its simple class name with a state-loss-tolerant commit; a null
        // manager adds nothing, and any throwable, such as a missing field, ends in
        // dismissAllowingStateLoss.
        try {
            if (!isAdded) {
                val clazz = DialogFragment::class.java
                val field = clazz.getDeclaredField("mDismissed")
                field.isAccessible = true
                field.setBoolean(this, false)

                val field2 = clazz.getDeclaredField("mShownByMe")
                field2.isAccessible = true
                field2.setBoolean(this, true)

                val ft = manager?.beginTransaction()
                ft?.add(this, this::class.java.simpleName)
                ft?.commitAllowingStateLoss()
            }
        } catch (t: Throwable) {
            this.dismissAllowingStateLoss()
        }
        return this
    }

    override fun dismiss() {
        try {
            super.dismissAllowingStateLoss()
        } catch (t: Throwable) {
            //ignore
        }
    }

    open fun isImmersive(): Boolean {
        return AppSession.isPad()
    }

    open fun withData(data: T) : BaseDialog<T> {
        this.data = data
        return this
    }

    open fun withArguments(vararg params: Pair<String, Any?>): BaseDialog<T> {
        this.arguments = Bundle().putArgs(*params)
        return this
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.releaseViews()
        this.clearViewCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            this.cancel()
        } catch (t: Throwable) {
            //ignore
        }
        // The order matters: the destroy callback lets a queue remove this dialog before
        // parentDialog is shown, and references are cleared only after both callbacks have run.
        onDestroyCallback?.invoke(this)
        parentDialog?.showSafely(this.fragmentManager)
        onDestroyCallback = null
        dismissCallback?.invoke()
        dismissCallback = null
        parentDialog = null
        this.data = null
    }

    abstract fun getLayoutId(): Int

    open fun getWindowAnimations() : Int? = null

    override fun isShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

    override fun show(fragmentManager: FragmentManager) {
        showSafely(fragmentManager)
    }

    open fun isDialogCancelable(): Boolean {
        return false
    }

    open fun isOutsideCancelable(): Boolean = isDialogCancelable()

    open fun isBackCancelable(): Boolean = isDialogCancelable()

    override fun setDismissCallback(callback: () -> Unit) {
        dismissCallback = callback
    }

    //region viewcache
    open fun findViewCached(id: Int): View? {
        // A null cached value is looked up again, so an id not found under the root is retried on
        // each call; with no view yet, nothing is cached.
        var vw = viewCache[id]
        if (vw == null) {
            val root = this.view ?: return null
            vw = root.findViewById(id)
            viewCache[id] = vw
        }
        return vw
    }
    abstract fun initViews()
    abstract fun releaseViews()

    open fun clearViewCache() { this.viewCache.clear() }
    //endregion
}
