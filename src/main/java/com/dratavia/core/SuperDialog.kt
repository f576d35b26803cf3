/*
 * A DialogFragment driven by its Builder, which creates the fragment, links itself into it and
 * collects the layout, setup, cancel and result options. Builder.show adds the fragment with state
 * loss allowed. When the activity is created, the dialog runs the setup callback and, if an
 * Observable was given, subscribes to it and closes on its outcome. After destruction, the dismiss
 * listener and then the result callback run with whatever result or error was captured.
 */
package com.dratavia.core

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.Observable

class SuperDialog : DialogFragment() {

    private var builder: Builder? = null

    private var result: Any? = null
    private var error: Throwable? = null
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The builder is already set by the time onCreate runs because Builder links it at
        // construction. Full screen picks the non-floating style.
        setStyle(
            DialogFragment.STYLE_NORMAL,
            if (builder?.isFullScreen() == true) R.style.FullDialog_NotFloat
            else R.style.FullDialog
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = builder?.isCancelable() == true
        return builder?.let {
            // styleRes is used as the layout resource to inflate; with no builder the returned
            // view is null.
            inflater.inflate(it.getStyleRes(), null)
        }
    }

    /**
     * 通过反射设置mDismissed和mShownByMe，并以commitAllowingStateLoss提交
     */
    override fun show(manager: FragmentManager, tag: String?) {
        // Setting these flags mirrors what DialogFragment.show would do, so later dismiss calls
        // behave normally. commitAllowingStateLoss avoids the exception thrown when committing
        // after state is saved. A missing field makes getDeclaredField throw, and that exception
        // propagates.
        try {
            val field = DialogFragment::class.java.getDeclaredField("mDismissed")
            field.isAccessible = true
            field.setBoolean(this, false)
            val fieldShown = DialogFragment::class.java.getDeclaredField("mShownByMe")
            fieldShown.isAccessible = true
            fieldShown.setBoolean(this, true)

            manager.beginTransaction()?.apply {
                add(this@SuperDialog, tag)
            }?.commitAllowingStateLoss()
        } catch (e: Throwable) {
            throw e
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //同步Activity的系统UI可见性
        dialog?.window?.decorView?.systemUiVisibility = requireActivity().window.attributes.systemUiVisibility

        // The lambda parameter named dialog is the Builder, which is passed to the setup callback
        // along with this fragment.
        builder?.let { dialog ->
            dialog.getInitView()?.invoke(this, dialog)
            // Work runs on the io scheduler and results arrive on the main thread. Each emission
            // overwrites result and dismisses, and a failure stores error instead; the callbacks
            // are only delivered later from onDestroy.
            dialog.getObservable()?.let { observable ->
                disposable = observable
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())//结果运行于主线程
                    .subscribe({ re ->
                        result = re
                        this.dismissAllowingStateLoss()
                    }, { throwable ->
                        throwable.printStackTrace()
                        error = throwable
                        this.dismissAllowingStateLoss()
                    })
            }
        }

        //没有builder时直接关闭
        if (builder == null) {
            // Only Builder sets builder, so an instance recreated by the framework has none and
            // closes itself.
            dismissAllowingStateLoss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards activity results to the builder's listener along with this fragment.
        builder?.getActivityResultListener()?.invoke(requestCode, resultCode, data, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops any pending work, so emissions that arrive later never reach result.
        disposable?.dispose()

        // Callbacks run 100 ms later, the dismiss listener first and then the result callback.
        // Result and error are both null if the dialog closed before the Observable emitted or
        // failed.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                builder?.getDismissListener()?.invoke()
                builder?.getResultCallback()?.invoke(result, error)
            }
        }, 100)//延迟100ms回调
    }

    class Builder constructor(private val activity: FragmentActivity) {
        private var styleRes: Int = 0
        private var initView: ((DialogFragment, Builder) -> Unit)? = null
        private var dismissListener: (() -> Unit)? = null
        /**
         * The fragment that this Builder configures, links to itself and shows.
         */
        private val dialog = SuperDialog()
        private var cancelable: Boolean = true
        private var activityResultListener: ((responseCode: Int, resultCode: Int, data: Intent?, dialog: DialogFragment) -> Unit)? =
            null
        private var observable: Observable<*>? = null
        private var fullScreen: Boolean = false
        private var resultCallback: ((Any?, Throwable?) -> Unit)? = null

        init {
            dialog.builder = this
        }

        fun getStyleRes() = styleRes

        fun setStyleRes(layoutRes: Int): Builder {
            styleRes = layoutRes
            return this
        }

        fun getInitView() = initView

        fun setInitView(initView: ((dialog: DialogFragment, builder: Builder) -> Unit)): Builder {
            this.initView = initView
            return this
        }

        fun getDismissListener() = dismissListener

        fun setDismissListener(dismissListener: () -> Unit): Builder {
            this.dismissListener = dismissListener
            return this
        }


        fun isCancelable() = cancelable

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun getActivityResultListener() = activityResultListener

        fun getObservable() = observable

        fun isFullScreen() = fullScreen

        fun getResultCallback() = resultCallback

        fun setObservable(
            observable: Observable<*>?,
            resultCallback: ((result: Any?, throwable: Throwable?) -> Unit)?
        ): Builder {
            this.observable = observable
            this.resultCallback = resultCallback
            return this
        }

        fun setFullScreen(): Builder {
            fullScreen = true
            return this
        }

        fun show(): SuperDialog {
            // The layout resource id doubles as the fragment tag.
            dialog.show(activity.supportFragmentManager, styleRes.toString())
            return dialog
        }

        fun dismiss(dismissListener: (() -> Unit)? = null) {
            // Replaces any earlier dismiss listener. The default null clears it, so onDestroy then
            // calls none.
            this.dismissListener = dismissListener
            dialog.dismissAllowingStateLoss()

        }
    }


}
