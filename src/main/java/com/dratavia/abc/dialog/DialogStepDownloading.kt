/*
 * Shows download progress for the id stored as the dialog's String data. setupViews polls
 * DownloadManager once a second off the main thread and applies each reading on the main thread
 * through onProgress, which updates the bar, remaining time and percent text. Polling stops either
 * at 100%, which also fires the success callback, or after six readings of -1. The confirm and
 * cancel buttons run their callbacks and dismiss, and cancel also sends a clear broadcast.
 * Callbacks and data are set by chained setters before showing.
 */
package com.dratavia.abc.dialog

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.dratavia.core.R
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.visible
import com.dratavia.libdownload.DownloadManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * 下载进度
 */
class DialogStepDownloading : BaseDialogFragment<String>() {

    private var progressSubscription: Disposable? = null

    private var successCallback: (() -> Unit)? = null

    private var confirmCallback: (() -> Unit)? = null

    private var cancelCallback: (() -> Unit)? = null

    override fun getLayoutId(): Int = R.layout.dialog_step_downloading

    override fun attachData(data: String): BaseDialogFragment<String> {
        // Delegates to withData so the call keeps the subclass return type.
        return withData(data)
    }

    override fun setupViews() {
        // With no id there is nothing to poll, so the finished state is shown straight away.
        if (getData() == null) {
            showDownloadComplete()
            return
        }

        // Only when the stored progress is below 1 is a local broadcast sent, carrying the id
        // under the key cid.
        if (DownloadManager.getInstance().getProgress(getData() ?: "").first < 1f) {
            context?.sendLocalBroadcast("com.dratavia.abc.huawei.download.cid", "cid" to "${getData()}")
        }

        // The first tick comes after one second; the disposable is kept so onProgress and
        // releaseResources can stop polling.
        progressSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .map {
                    DownloadManager.getInstance().getProgress(getData() ?: "")
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onProgress(it)
                }, ErrorPrinter)

        (getCachedView(R.id.stepDownloadingConfirm) as TextView).setOnClickListener {
            confirmCallback?.invoke()
            dismissAllowingStateLoss()
        }

        (getCachedView(R.id.stepDownloadingCancle) as TextView).setOnClickListener {
            cancelCallback?.invoke()
            context?.sendLocalBroadcast("com.dratavia.abc.huawei.download.clear")
            dismissAllowingStateLoss()
        }
    }

    private fun onProgress(progress: kotlin.Pair<Float, Long>) {
        // -1 marks a missing reading; retryCount is never reset, so the sixth such reading,
        // whenever it comes, ends polling.
        if (progress.first == -1f) {
            retryCount++
            // 连续 6 次取不到进度时按下载完成显示
            if (retryCount == 6) {
                progressSubscription?.dispose()
                progressSubscription = null
                showDownloadComplete()
            }
            return
        }

        val time = progress.second
        // The fraction is truncated to a percent, so 0.999 gives 99 and only a reading of 1.0
        // reaches the completion branch.
        val current = (progress.first * 100).toInt()
        val progressBar = getCachedView(R.id.stepDownloadingProgress) as ProgressBar
        progressBar.progress = current

        // A time of -2 leaves the time text unchanged; otherwise seconds are split, so 125 shows
        // 2分5秒.
        if (time != -2L) {
            val timeView = getCachedView(R.id.stepDownloadingTime) as TextView
            timeView.text = "预计还需要${time / 60}分${time % 60}秒"
        }

        val progressText = getCachedView(R.id.stepDownloadingTextView) as TextView
        progressText.text = "$current%"

        if (current == 100) {
            // Disposing here and nulling the field stops further ticks from re-running completion
            // or firing the success callback again.
            progressSubscription?.dispose()
            progressSubscription = null
            // 下载成功
            showDownloadComplete()
            successCallback?.invoke()
        }
    }

    private var retryCount = 0

    /**
     * Forces the bar and text to 100% regardless of the last reading and calls visible() on the
     * confirm button.
     */
    private fun showDownloadComplete() {
        val progressBar = getCachedView(R.id.stepDownloadingProgress) as ProgressBar
        progressBar.progress = 100
        val progressText = getCachedView(R.id.stepDownloadingTextView) as TextView
        progressText.text = "100%"
        val timeView = getCachedView(R.id.stepDownloadingTime) as TextView
        timeView.text = "已下载成功"
        val confirmView = getCachedView(R.id.stepDownloadingConfirm) as TextView
        confirmView.visible()
    }

    override fun releaseResources() {
        // Stops polling so no update reaches views after onDestroyView; the success and confirm
        // callbacks are dropped here, the cancel callback is not.
        progressSubscription?.dispose()
        progressSubscription = null
        successCallback = null
        confirmCallback = null
    }

    fun setConfirmCallback(confirmCallBack: (() -> Unit)?): DialogStepDownloading {
        this.confirmCallback = confirmCallBack
        return this
    }

    fun setCancelCallback(cancleCallBack: () -> Unit): DialogStepDownloading {
        this.cancelCallback = cancleCallBack
        return this
    }

    fun withData(data: String): DialogStepDownloading {
        setData(data)
        return this
    }

    fun setSuccessCallback(downloadSuccessCallBack: () -> Unit): DialogStepDownloading {
        this.successCallback = downloadSuccessCallBack
        return this
    }

    /**
     * Own cache shadowing the base class's private one; both lookups search the same root view.
     */
    private var viewCache: HashMap<Int, View?>? = null
    override fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view: View? = viewCache?.get(id)
        if (view == null) {
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache?.set(id, view)
        }
        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        // The base onDestroyView already reaches this class's clearViewCache through dispatch, so
        // this second call finds the map empty.
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Error handler for the polling stream; an error ends the interval, so progress stops updating
     * after the stack trace is printed.
     */
    private object ErrorPrinter : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            e.printStackTrace()
        }
    }
}
