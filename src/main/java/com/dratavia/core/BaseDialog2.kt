/*
 * Base for plain Dialog subclasses that supply a layout and two setup hooks. onCreate inflates the
 * layout and runs initViews once. show(listener) then shows the dialog, applies immersive, size
 * and gravity settings to the window, and hands the listener to initView on every show.
 */
package com.dratavia.core

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

abstract class BaseDialog2(context: Context, style: Int = R.style.FullDialog) :
    Dialog(context, style) {

    private val density = context.resources.displayMetrics.density

    abstract fun getLayoutRes(): Int
    abstract fun initViews()
    abstract fun initView(listener: ((Int) -> Unit)?)

    open fun getGravity(): Int {
        return Gravity.CENTER
    }

    /**
     * Dialog.show creates the dialog on its first call, so this runs inside show(listener) before
     * the window is adjusted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutRes())
        initViews()
        setCancelable(isCancelable())
    }

    open fun isCancelable(): Boolean {
        return true
    }

    open fun isFullScreen(): Boolean {
        return false
    }

    fun show(listener: ((Int) -> Unit)?): Dialog {
        super.show()
        //隐藏导航栏
        (ownerActivity as? BaseActivity<*>)?.let { activity ->
            if (activity.isImmersive()) {
                // Navigation is hidden only when the owner is an immersive BaseActivity. The new
                // flags are ORed into the current ones so existing flags stay set.
                window?.decorView?.let { view ->
                    val mUIVisibility = view.systemUiVisibility
                    window?.decorView?.systemUiVisibility =
                        (mUIVisibility or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                }
            }
        }
        window!!.run {
            // Attributes are changed after super.show(), so these sizes and this gravity override
            // the ones from the style.
            attributes = attributes.apply {
                if (isFullScreen()) {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                gravity = getGravity()
            }
            //取消窗口动画
            setWindowAnimations(0)
        }
        // Runs after every show, unlike initViews, which runs once per created dialog.
        initView(listener)
        return this
    }
}
