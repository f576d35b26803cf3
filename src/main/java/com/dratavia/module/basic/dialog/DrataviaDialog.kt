/*
 * Shows a configurable dialog whose layout, data, view setup, background loader, auto-close delay,
 * cancelability and dismiss callback all come from a Builder. Builder.build creates the dialog and
 * passes it the builder itself as config, which the hooks read when the views are set up and when
 * the dialog closes. A loader closes the dialog when it returns, while a positive delay closes it
 * on a timer.
 */
package com.dratavia.module.basic.dialog

import android.content.DialogInterface
import android.graphics.Color
import androidx.fragment.app.FragmentManager
import com.dratavia.module.basic.R
import com.dratavia.module.basic.extension.INVISIABLE
import com.dratavia.module.basic.extension.VISIBLE
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 弹窗使用建议
 * 1、加载弹窗的业务逻辑封装在setLoader里，传入一个suspend函数进去开始异步加载，加载完成后弹窗关闭
 */
class DrataviaDialog<T> : BaseDialog<T>() {

    var config: Builder<T>? = null

    /**
     * Falls back to an empty layout when no builder has been attached.
     */
    override fun getLayoutId(): Int
        = config?.layoutId ?: R.layout.basic_empty

    override fun isDialogCancelable(): Boolean {
        // Without a config, or with the builder default, the dialog cannot be cancelled.
        return config?.isCancelable() == true
    }

    override fun initViews() {
        if (config == null) {
            dismiss()
        }

        // Window dimming is turned off and the translucent black backdrop is painted on the decor
        // view instead, so hiding that view during loading hides the backdrop too.
        dialog?.window?.setDimAmount(0f)
        dialog?.window?.decorView?.setBackgroundColor(Color.parseColor("#99000000"))

        config?.apply {
            getInitView()?.invoke(getData(), this@DrataviaDialog)

            getLoader()?.also { loader ->
                // 加载期间先隐藏视图，500ms后再显示
                dialog?.window?.decorView?.INVISIABLE()
                // The view stays hidden for 500 ms while the loader runs alongside it; if the
                // loader returns first, the dialog is dismissed without ever appearing. The
                // loader's return value is not used.
                launch {
                    delay(500)
                    dialog?.window?.decorView?.VISIBLE()
                }
                launch {
                    loader()
                    this@DrataviaDialog.dismiss()
                }
            }

            // A delay of zero or less means no timed close; setDelay(3000) closes the dialog after
            // three seconds, even if state has already been saved.
            if (getDelay() > 0) {
                launch {
                    delay(getDelay())
                    this@DrataviaDialog.dismissAllowingStateLoss()
                }
            }
        }

    }

    override fun releaseViews() {

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether it comes from the loader, the timer or a cancel.
        config?.getDismissListener()?.invoke()
    }

    class Builder<T>(val layoutId: Int) {
        private var data: T? = null
        private var delay: Long = 0
        private var dismissListener: (() -> Unit)? = null
        private var loader: (suspend () -> T)? = null
        private var cancelable: Boolean = false
        private var initView: ((data: T?, dialog: DrataviaDialog<*>) -> Unit)? = null
        private var dialog: DrataviaDialog<T>? = null

        fun getInitView(): ((data: T?, dialog: DrataviaDialog<*>) -> Unit)? = initView

        fun isCancelable(): Boolean = cancelable

        fun getLoader(): (suspend () -> T)? = loader

        fun getDismissListener(): (() -> Unit)? = dismissListener

        fun getDelay(): Long = delay

        fun getData(): T? = data

        fun setInitView(initView: (result: T?, content: DrataviaDialog<*>) -> Unit): Builder<T> {
            this.initView = initView
            return this
        }

        fun setData(data: T?): Builder<T> {
            this.data = data
            return this
        }

        fun setDelay(delay: Long): Builder<T> {
            this.delay = delay
            return this
        }

        fun setDismissListener(listener: () -> Unit): Builder<T> {
            this.dismissListener = listener
            return this
        }

        fun setLoader(loader: (suspend () -> T)?): Builder<T> {
            this.loader = loader
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder<T> {
            this.cancelable = cancelable
            return this
        }

        fun show(fragmentManager: FragmentManager): BaseDialog<*> {
            return build().showSafely(fragmentManager)
        }

        /**
         * Each call creates a new dialog that holds this same builder, so setters called on the
         * builder afterwards are still seen by that dialog.
         */
        fun build(tag: String? = null): BaseDialog<*> {
            dialog = DrataviaDialog<T>()
            dialog?.config = this
            dialog?.dialogTag = tag
            return dialog!!
        }
    }
}
