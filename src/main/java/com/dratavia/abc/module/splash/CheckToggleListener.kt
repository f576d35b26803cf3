/*
 * Flips the selected state of the policy dialog's check image on each click, so the confirm button
 * can read that state as agreement.
 */
package com.dratavia.abc.module.splash

import android.view.View
import android.widget.ImageView
import com.dratavia.module.basic.dialog.DrataviaDialog

internal class CheckToggleListener(private val drataviaDialog: DrataviaDialog<*>) : View.OnClickListener {
    override fun onClick(v: View) {
        drataviaDialog.requireView().findViewById<ImageView>(R.id.appDialogPolicyCheck).isSelected =
            !drataviaDialog.requireView().findViewById<ImageView>(R.id.appDialogPolicyCheck).isSelected
    }
}
