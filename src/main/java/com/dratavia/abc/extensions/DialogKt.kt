/*
 * Builds and shows a two-button AlertDialog that back press and outside taps cannot close, and
 * returns it. The callback gets 0 for the cancel button and 1 for the confirm button.
 */
package com.dratavia.abc.extensions

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.showConfirmDialog(title: String, message: String, confirm: String = "确定", cancle: String = "取消",
                                              des: String = ""
, callback: ((Int, DialogInterface?) -> Unit)?) : Dialog? {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    // With the default empty des, the message still ends with a line break.
    builder.setMessage("${message}\n$des")
    builder.setCancelable(false)
    builder.setNegativeButton(cancle) { dialog, _ ->
        callback?.invoke(0, dialog)
    }
    builder.setPositiveButton(confirm) { dialog, _ ->
        callback?.invoke(1,dialog)
    }
    builder.setOnDismissListener {
        builder.setNegativeButton("", null)
        builder.setPositiveButton("", null)
    }
    val dialog = builder.create()
    dialog.show()
    // This runs after show(), so the dialog's decor view takes the activity window's system UI
    // flags.
    dialog.window?.decorView?.systemUiVisibility = window.attributes.systemUiVisibility
    return dialog
}
