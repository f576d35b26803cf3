/*
 * Guards an action behind the parent check in ParentConfirmView. It asks again only when the
 * current template enables parent control and the template's cycle has passed since the last
 * unlock. The caller's callback gets true after an unlock or when no check is due, and false when
 * the view is closed.
 */
package com.dratavia.abc.dialog

import androidx.fragment.app.FragmentManager
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.view.parent.ParentConfirmView

class ParentConfirmDialog : BaseDialogFragment<String>() {
    private var successCallback: ((Boolean) -> Unit)? = null

    override fun setNotFloat(): ParentConfirmDialog {
        return super.setNotFloat() as ParentConfirmDialog
    }

    override fun getLayoutId() = R.layout.activity_eye

    override fun setupViews() = requireView().run {
        findViewById<ParentConfirmView>(R.id.eye_parent).run {
            visible()
            hideTime()
            closeClick = {
                successCallback?.invoke(false)
                dismissAllowingStateLoss()
            }
            // Recording the unlock time starts a new cycle, during which show skips the dialog.
            unlockSuccess = {
                AppSettings.lastParentTime = System.currentTimeMillis()
                successCallback?.invoke(true)
                dismissAllowingStateLoss()
            }
        }
        Unit
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The callback is stored before either branch, so the view's handlers can call it later.
     */
    fun show(manager: FragmentManager?, success: (Boolean) -> Unit) {
        successCallback = success
        // Seconds since the last unlock are compared with parentControlCycle, which defaults to
        // 1800 when the template has none. Example: an unlock 600 s ago is not over 1800, so the
        // callback gets true at once; a null template also skips the dialog.
        if (AppSettings.currentTemplate?.parentControl == 1 && (System.currentTimeMillis() - AppSettings.lastParentTime)/1000 > (AppSettings.currentTemplate?.parentControlCycle ?: 30 * 60L)) {
            showInManager(manager)
        } else {
            success.invoke(true)
        }
    }

    override fun releaseResources() {

    }

}
