/*
 * Shows a full-screen, non-cancelable retry prompt with two image buttons. Each button dismisses
 * the dialog first and then passes the choice to the callback given to initView: 0 for cancel, 1
 * for confirm.
 */
package com.dratavia.abc.nroom.other

import android.content.Context
import android.widget.ImageView
import com.dratavia.core.BaseDialog2
import com.dratavia.core.R

class RetryDialog(context: Context) : BaseDialog2(context) {
    override fun getLayoutRes(): Int = R.layout.dialog_game_retry

    override fun isCancelable(): Boolean = false

    override fun initViews() {

    }

    override fun initView(callback: ((Int) -> Unit)?) {
        findViewById<ImageView>(R.id.button_cancle).setOnClickListener {
            dismiss()
            callback?.invoke(0)
        }
        findViewById<ImageView>(R.id.button_confirm).setOnClickListener {
            dismiss()
            callback?.invoke(1)
        }
    }

    override fun isFullScreen(): Boolean = true
}
