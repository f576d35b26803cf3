/*
 * Shows a certificate dialog built from CertificateInfo, with two layouts depending on whether a
 * medal id is present, and offers sharing or saving of the certificate image. initViews fills the
 * views from data, and a nested listener reveals the share row only after write permission is
 * granted. Opening the dialog also fires a server call with the certificate id.
 */
package com.dratavia.abc.module.step.dialog

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.notifyGallery
import com.dratavia.abc.extensions.shareImageToWechat
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.module.step.R
import com.dratavia.abc.module.step.StepApiClient
import com.dratavia.abc.module.step.bean.CertificateInfo
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.extension.changeSize
import com.dratavia.module.basic.extension.checkWritePermission
import com.dratavia.module.basic.extension.loadNormal
import com.dratavia.module.basic.extension.GONE
import com.dratavia.module.basic.extension.INVISIABLE
import com.dratavia.module.basic.extension.VISIBLE
import kotlinx.android.synthetic.main.step_dialog_ability.*
import kotlinx.coroutines.launch
import java.io.File

class StepAbilityDialog : BaseDialog<CertificateInfo>() {

    override fun getLayoutId() = R.layout.step_dialog_ability

    /**
     * Looks up a drawable by its resource name at runtime, so the medal images must follow the
     * step_medal_/step_head_ naming; getIdentifier returns 0 for an unknown name.
     */
    private fun getDrawableId(s: String): Int {
        return resources.getIdentifier(s, "drawable", context?.packageName)
    }

    override fun initViews() {
        data?.apply {
            // Joins msg with newlines but no trailing one, e.g. ["a","b"] gives "a\nb"; an empty
            // msg gives "".
            val sb = StringBuilder()
            msg.forEachIndexed { index, s ->
                if (index == msg.size - 1) {
                    sb.append(s)
                } else {
                    sb.append("$s\n")
                }
            }
            stepAbilityIV.loadNormal(certificateUrl)
            // A null medalId means a plain certificate: the medal-share view is hidden and the
            // text goes to stepAbilityDes2 instead of stepAbilityDes.
            if (medalId == null) {
                // Falls back to 0 when the dialog has no context; on a pad the margin is doubled,
                // e.g. pt_60 becomes twice its dimension.
                var margin = context?.dimenInt(R.dimen.pt_60) ?: 0
                if (AppSession.isPad()) {
                    margin *= 2
                }
                view1.changeSize(margin)
                view3.changeSize(margin)
                if (AppSession.isPad()) {
                    val height = context?.dimenInt(R.dimen.pt_43) ?: 0
                    view2.changeSize(height = height)
                    view4.changeSize(height = height)
                    val lp = stepAbilityShare.layoutParams as ConstraintLayout.LayoutParams
                    lp.topMargin = context?.dimenInt(R.dimen.pt_43) ?: 0
                    stepAbilityShare.layoutParams = lp
                }
                stepAbilityShareMedal.GONE()
                stepAbilityDes2.VISIBLE()
                stepAbilityDes2.text = sb.toString()
            } else {
                stepAbilityDes.text = sb.toString()
                // Builds names like step_medal_3 from the id.
                stepAbilityTitle.setImageResource(getDrawableId("step_medal_$medalId"))
                stepAbilityAvatar.setImageResource(getDrawableId("step_head_$medalId"))
            }
            stepAbilityShare.setOnClickListener(ShareClickListener(this, this@StepAbilityDialog))
            stepAbilityClose.setOnClickListener { dismiss() }
            // Runs each time initViews runs, and nothing waits for or checks its result.
            launch {
                StepApiClient.api.confirmEncourageAbility(certificateId)
            }
        }
    }

    override fun releaseViews() {
    }

    private class ShareClickListener(
        val info: CertificateInfo,
        val dialog: StepAbilityDialog
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            // The share button hides itself and the share options appear only inside the
            // permission callback. The two share targets differ only by the 0 or 1 passed.
            dialog.activity?.checkWritePermission(msg = "请在设置-应用-步步ABC-权限管理中开启读写手机存储权限。") {
                view.INVISIABLE()
                dialog.stepAbilityShareGroup.VISIBLE()
                dialog.stepAbilityShareF.setOnClickListener {
                    dialog.context?.shareImageToWechat(info.certificateUrl, 0)
                }
                dialog.stepAbilityShareQ.setOnClickListener {
                    dialog.context?.shareImageToWechat(info.certificateUrl, 1)
                }
                dialog.stepAbilityShareD.setOnClickListener {
                    // Saving reads the local imagePath, not certificateUrl; if that file is absent
                    // a failure toast is shown instead.
                    val file = File(info.imagePath)
                    if (file.exists()) {
                        dialog.context?.notifyGallery(file) { }
                    } else {
                        "保存失败，请重试。(-1)".toast()
                    }
                }
            }
        }
    }
}
