/*
 * Dialog that shows download progress for the cid held in data. It polls DownloadManager once per
 * second and updates a progress bar, a percentage and a remaining-time text until the download
 * reaches 100%. With no cid it opens directly in the finished state. Owners register a callback
 * with setCallBack; it receives 0 on confirm and 1 on cancel, and it is cleared in releaseViews.
 */
package com.dratavia.abc.module.step

import com.dratavia.libdownload.DownloadManager
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.GONE
import com.dratavia.abc.extensions.sendLocalBroadcast
import kotlinx.android.synthetic.main.step_dialog_downloading.*
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class StepDownloadingDialog : BaseDialog<String>() {

    private var callBack: ((Int) -> Unit)? = null

    init {
        dialogTag = "StepDownloadingDialog"
    }

    override fun getLayoutId(): Int = R.layout.step_dialog_downloading

    override fun initViews() {

        if (data == null) {
            showDownloadSuccess()
        } else {
            // If the cid is not fully downloaded yet (progress fraction below 1), a local
            // broadcast carrying the cid is sent before polling starts.
            if (DownloadManager.getInstance().getProgress(data ?: "").first < 1f) {
                context?.sendLocalBroadcast("com.dratavia.abc.huawei.download.cid", Pair("cid", data.toString()))
            }

            launch {
                // Counts polls that report -1. After six of them, about six seconds, the loop
                // stops and the dialog shows the finished state.
                var count = 0
                while (isActive) {
                    delay(1000)
                    DownloadManager.getInstance().getProgress(data ?: "").also {
                        if (it.first == -1f) {
                            count++
                            if (count == 6) {
                                cancel()
                                showDownloadSuccess()
                            }
                        } else {
                            // The second value is the remaining time in seconds: 135 shows 2
                            // minutes 15 seconds. A value of -2 leaves the previous time text
                            // unchanged.
                            var progress = it.second
                            // The first value is a fraction, so 0.42 becomes 42 on the bar and
                            // "42%" in the text.
                            stepDownloadingProgress.progress = (it.first * 100).toInt()
                            if (progress != -2L) {
                                stepDownloadingTime.text = "预计还需要${progress / 60}分${progress % 60}秒"
                            }
                            stepDownloadingTextView.text = "${(it.first * 100).toInt()}%"
                            // Polling stops once the truncated percentage reaches 100, and the
                            // dialog switches to the finished state.
                            if ((it.first * 100).toInt() == 100) {
                                cancel()
                                showDownloadSuccess()
                            }
                        }
                    }
                }
            }
        }

        stepDownloadingConfirm.setOnClickListener {
            callBack?.invoke(0)
            dismissAllowingStateLoss()
        }

        // Cancel also sends a clear broadcast before dismissing.
        stepDownloadingCancle.onClick {
            callBack?.invoke(1)
            context?.sendLocalBroadcast("com.dratavia.abc.huawei.download.clear")
            dismissAllowingStateLoss()
        }

    }


    /**
     * Sets the finished state by hand, so it does not depend on the last reported progress, and
     * hides the confirm button.
     */
    private fun showDownloadSuccess() {
        stepDownloadingProgress.progress = 100
        stepDownloadingTextView.text = "100%"
        stepDownloadingTime.text = "已下载成功"
        stepDownloadingConfirm.GONE()
    }

    /**
     * Returns the dialog itself so the call can be chained.
     */
    fun setCallBack(callBack: (Int) -> Unit) = apply {
        this.callBack = callBack
    }

    override fun releaseViews() {
        callBack = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
