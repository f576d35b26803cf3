/*
 * Shows a finished picture stored at the file path passed in as the dialog's data, with buttons to
 * save it to the gallery, share, or close; tapping outside or pressing back also closes it.
 */
package com.dratavia.module.gift

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import com.dratavia.abc.extensions.notifyGallery
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.extension.checkWritePermission
import com.dratavia.module.basic.extension.onClick
import java.io.File

class GiftFinishDialog : BaseDialog<String>() {

    override fun getLayoutId(): Int = R.layout.gift_dialog_finish

    override fun isOutsideCancelable(): Boolean = true

    override fun isBackCancelable(): Boolean = true

    override fun initViews() {
        // Background dim of 0.8 almost blacks out the screen behind the dialog.
        dialog?.window?.setDimAmount(0.8f)

        requireView().findViewById<TextView>(R.id.giftDialogFinishSave).onClick {
            activity?.checkWritePermission {
                // Saving only proceeds once write permission is granted and the context is still
                // attached; the toast fires from the notifyGallery callback.
                context?.let { it.notifyGallery(File(data)) { toast("保存成功") } }
            }
        }

        // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves the
        // image view empty.
        requireView().findViewById<ImageView>(R.id.giftDialogFinishImage).setImageBitmap(BitmapFactory.decodeFile(data))

        requireView().findViewById<TextView>(R.id.giftDialogFinishShare).onClick { toast("打开分享web") }

        requireView().findViewById<ImageView>(R.id.giftDialogFinishClose).setOnClickListener {
            dismiss()
        }
    }

    override fun releaseViews() {
    }
}
