/*
 * Dialog that shows a tip's title and HTML content and reports the user's choice, with the tip's
 * task, to a CheckTipsListener. setTips must be called before showInManager, which copies the task
 * and fills the text views half a second later. Each button dismisses first, so onDismiss also
 * reports onDismissed.
 */
package com.dratavia.abc.set.env

import android.content.DialogInterface
import android.os.Handler
import android.text.Html
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.abc.dialog.BaseDialogFragment

class CheckTipsDialog: BaseDialogFragment<CheckTipsDialog.CheckTips>() {

    private var callback: CheckTipsListener? = null

    fun setCallback(callback: CheckTipsListener) {
        this.callback = callback
    }

    override fun setupViews() {
        view?.findViewById<ImageView>(R.id.close)?.setOnClickListener {
            dismiss()
        }

        view?.findViewById<Button>(R.id.recheck)?.setOnClickListener {
            dismiss()
            callback?.onRecheck(task)
        }

        // requireView throws here if no view exists, unlike the null-checked close and recheck
        // lookups.
        requireView().findViewById<Button>(R.id.next).setOnClickListener {
            dismiss()
            callback?.onNext(task)
        }
    }

    override fun applyStyle() {
        // On a pad the base style is kept; otherwise the full-screen animated style applies.
        if (AppSession.isPad()) {
            return super.applyStyle()
        }
        setStyle(STYLE_NORMAL, R.style.FullDialog_CustomAnimation)
    }

    /**
     * Bound to the looper of the creating thread; it runs the delayed text update.
     */
    private val handler: Handler = Handler()
    private var tips: CheckTips? = null
    private var task: String? = null

    fun setTips(tips: CheckTips?) {
        this.tips = tips
    }

    override fun showInManager(manager: FragmentManager?) {
        super.showInManager(manager)
        // A null tips leaves task unchanged, so callbacks receive the earlier value or null.
        tips?.let {
            task = it.task
        }

        // If the view is still absent after 500 ms, the null checks skip the update.
        handler.postDelayed({
            view?.findViewById<TextView?>(R.id.title)?.text = tips?.title
            view?.findViewById<TextView?>(R.id.tips)?.text = Html.fromHtml(tips?.content)
        }, 500)
    }

    data class CheckTips(val title: String, val content: String, val task: String)

    interface CheckTipsListener {
        fun onRecheck(task: String?)
        fun onNext(task: String?)
        fun onDismissed()
    }

    override fun releaseResources() {

    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_check_tips
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.onDismissed()
    }

}
