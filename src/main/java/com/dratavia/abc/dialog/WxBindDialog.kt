/*
 * Full-screen dialog that can show a bonus-lesson count from AppSettings.currentTemplate and lets
 * the user either close it or copy a fixed text to the clipboard.
 */
package com.dratavia.abc.dialog

import android.content.ClipboardManager
import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dratavia.core.AppSettings
import com.dratavia.core.BaseDialog2
import com.dratavia.core.R
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.toast

class WxBindDialog(context: Context) : BaseDialog2(context) {

    override fun initView(builder: ((Int) -> Unit)?) {
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun getLayoutRes(): Int {
        return R.layout.dialog_wxbind
    }

    override fun initViews() {
        val currentTemplate = AppSettings.currentTemplate
        // Elvis binds tighter than >, so a null template or a count of zero or less leaves the
        // bonus row hidden; a count of 3 shows it with that number.
        if (currentTemplate?.bind_weixin_give_lessons ?: 0 > 0) {
            findViewById<TextView>(R.id.wxbind_givelesson).text = "赠送${currentTemplate?.bind_weixin_give_lessons}节数 "
            findViewById<LinearLayout>(R.id.text02).visible()
        }
        // 返回
        findViewById<ImageView>(R.id.wxbind_back).setOnClickListener {
            dismiss()
        }
        // 复制
        findViewById<RelativeLayout>(R.id.wxbind_copy).setOnClickListener {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Overwrites whatever the clipboard held, then dismisses and confirms with a toast.
            cm.text = "小鹿英语服务号"
            dismiss()
            context.toast("服务号已复制")
        }
    }
}
