/*
 * Shows a full-screen, non-cancelable loading dialog that fetches a lesson's JSON description,
 * then starts the lesson resource download and reports progress until it can hand the lesson back.
 * The caller calls prepare and then show; onActivityCreated starts loadLessonData, which parses
 * the JSON on an IO thread, shows an error on the main thread if nothing was parsed, and then
 * starts the download on IO. The fragment registers itself as the DownloadCallback, so onProgress,
 * onComplete and onError update the same views from download threads. Failures are logged through
 * reportMonitor, and the retry button runs loadLessonData again.
 */
package com.dratavia.abc.nroom

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.abc.api.ApiClient
import com.dratavia.abc.bean.LessonSource
import com.dratavia.abc.bean.pojo.DrataViaLesson
import com.dratavia.abc.extensions.addTo
import com.dratavia.abc.extensions.formatDate
import com.dratavia.abc.extensions.setListener
import com.dratavia.abc.extensions.gone
import com.dratavia.abc.extensions.invisible
import com.dratavia.abc.extensions.visible
import com.dratavia.abc.extensions.showDialog
import com.dratavia.abc.extensions.showMessageDialog
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.libdownload.DownloadCallback
import com.dratavia.libdownload.DownloadManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.Request

class CourseLoadingFragment : DialogFragment(), DownloadCallback {

    /**
     * Called once with the lesson when loading finishes; onDestroyView clears it, so a late
     * onComplete invokes nothing.
     */
    private var finishCallback: ((DrataViaLesson?) -> Unit)? = null
    /**
     * Holds this default until prepare replaces it; it is also passed as the download id and in
     * monitor reports.
     */
    private var cid: String = "0_0_0"
    /**
     * prepare only records whether a lesson was passed; the lesson field below is filled only by
     * the JSON fetch.
     */
    private var hasLesson: Boolean = false
    private var lessonSource: LessonSource? = null
    private var lesson: DrataViaLesson? = null
    private val disposables: CompositeDisposable = CompositeDisposable()
    private var progressAnimator: ValueAnimator? = null

    /**
     * Runs on the download thread, so the callback and dismiss are posted to the UI thread; if the
     * fragment is detached, activity is null and nothing happens.
     */
    override fun onComplete(url: String) {
        activity?.runOnUiThread {
            finishCallback?.invoke(lesson)
            dismissAllowingStateLoss()
        }
    }

    override fun onError(url: String, code: Int, error: Throwable?) {
        activity?.runOnUiThread {

            // requireActivity throws if the fragment has been detached between posting and
            // running, so the block is guarded and the crash is only logged.
            try {
                // Code -1 gets a blocking dialog whose button finishes the activity instead of the
                // retry screen.
                if (code == -1) {
                    requireActivity().showDialog("内存不足，请清理手机存储空间后使用", "确定", "警告") { requireActivity().finish() }
                } else {
                    view?.findViewById<androidx.constraintlayout.widget.Group>(R.id.loading_start)?.invisible()
                    view?.findViewById<androidx.constraintlayout.widget.Group>(R.id.loading_error)?.visible()
                    view?.findViewById<TextView>(R.id.loading_message)?.text = "学习内容资源下载失败啦(${if (error != null) error.localizedMessage else code})\n请检查网络状况后重试"
                }
            } catch (e: Throwable) {
                "下载文件出错后的崩溃".writeErrorToLog("Course")
            }
        }
    }

    override fun onProgress(url: String, downloaded: Long, total: Long) {
        activity?.runOnUiThread {
            // Converts bytes to a percentage, e.g. 512 of 2048 gives 25.
            view?.findViewById<ProgressBar>(R.id.loading_progress)?.progress = (100f * downloaded / total).toInt()
            // Reads the value back from the ProgressBar, which clamps it to its range, so the
            // label matches the bar.
            view?.findViewById<TextView>(R.id.loading_tv)?.text = "${requireView().findViewById<ProgressBar>(R.id.loading_progress).progress} %"
        }
    }

    /**
     * Must run before show; the source JSON is parsed with Gson and given this cid, and a null
     * result makes onActivityCreated show an error dialog.
     */
    fun prepare(lessonSource: String, cid: String, lesson: DrataViaLesson?, finish: (DrataViaLesson?) -> Unit): CourseLoadingFragment {
        this.lessonSource = AppSession.getGson().fromJson(lessonSource, LessonSource::class.java)
        this.lessonSource?.cid = cid
        this.cid = cid
        finishCallback = finish
        this.hasLesson = lesson != null
        return this
    }

    fun show(manager: FragmentManager): CourseLoadingFragment {
        try {
            // Sets DialogFragment's private flags the way its own show does, then commits with
            // state loss allowed; if reflection fails, the fragment is still added.
            val dismissed = DialogFragment::class.java.getDeclaredField("mDismissed")
            dismissed.isAccessible = true
            dismissed.set(this, false)
            val shownByMe = DialogFragment::class.java.getDeclaredField("mShownByMe")
            shownByMe.isAccessible = true
            shownByMe.set(this, true)
        } catch (t: Throwable) {
        }
        val ft = manager.beginTransaction()
        ft.add(this, "course_loading")
        ft.commitAllowingStateLoss()
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside touches cannot dismiss it; it closes only on completion or when
        // a button finishes the activity.
        isCancelable = false
        return inflater.inflate(R.layout.dialog_loading, container, false)
    }

    /**
     * Copies the activity's system UI visibility onto the dialog window so the dialog keeps the
     * same immersive flags.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // immersive systemuivisibility
        this.dialog?.window?.decorView?.systemUiVisibility = requireActivity().window.attributes.systemUiVisibility

        // bind listener

        requireView().findViewById<ImageView>(R.id.loading_back).setOnClickListener {
            requireActivity().finish()
        }

        requireView().findViewById<TextView>(R.id.loading_cancle).setOnClickListener {
            requireActivity().finish()
        }

        requireView().findViewById<TextView>(R.id.loading_retry).setOnClickListener {

            requireView().findViewById<androidx.constraintlayout.widget.Group>(R.id.loading_error).gone()
            requireView().findViewById<androidx.constraintlayout.widget.Group>(R.id.loading_start).visible()
            // Reruns the whole chain, including the JSON fetch when no lesson was passed.
            loadLessonData()

        }

        // data loading

        if (lessonSource == null) {
            context?.showMessageDialog("学习加载出错，请退出，重试", "错误", DialogInterface.OnClickListener { p0, p1 -> requireActivity().finish() })
        } else {
            loadLessonData()
        }
    }

    private fun loadLessonData() {
        // The fetch is skipped when a lesson was passed in; a parse failure leaves lesson null and
        // is reported with code 1001.
        io.reactivex.Observable.fromCallable {
            if (!hasLesson) {
                ApiClient.httpClient.newCall(Request.Builder().url(lessonSource!!.jsonUrl).build())
                        .execute().use { resp ->
                            resp.body()?.use {
                                try {
                                    lesson = AppSession.getGson().fromJson(it.string(), DrataViaLesson::class.java)
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                    reportMonitor(JsonHelper().put("code", 1001).put("source", requireActivity().javaClass.name).put("msg", e.localizedMessage).put("otherInfo", "json parse error").toJsonString())
                                }
                            }
                        }
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    // The error view is shown only when nothing was fetched and no lesson was
                    // passed; returning false ends the stream without emitting, so no download
                    // starts.
                    if (lesson == null && !hasLesson) {
                        requireView().findViewById<androidx.constraintlayout.widget.Group>(R.id.loading_start).invisible()
                        requireView().findViewById<androidx.constraintlayout.widget.Group>(R.id.loading_error).visible()
                        requireView().findViewById<TextView>(R.id.loading_message).text = "学习内容加载失败(1001)"
                    }
                    lesson != null || hasLesson
                }
                .observeOn(Schedulers.io())
                .map { startResourceDownload() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // True when startDownload returned a non-empty result; then a 1000 ms
                    // animation from 0 to 100 plays before the callback and dismiss. Otherwise the
                    // DownloadCallback methods drive the views.
                    if (it) {
                        progressAnimator = ValueAnimator.ofInt(0, 100)
                        progressAnimator?.duration = 1000
                        progressAnimator?.addUpdateListener {
                            requireView().findViewById<ProgressBar>(R.id.loading_progress).progress = it.animatedValue as Int
                            requireView().findViewById<TextView>(R.id.loading_tv).text = "${it.animatedValue as Int} %"
                        }
                        progressAnimator?.setListener {
                            finishCallback?.invoke(lesson)
                            dismissAllowingStateLoss()
                        }
                        progressAnimator?.start()
                    }
                }, {
                    // Any exception from the fetch or download start lands here and is reported
                    // with code 1002.
                    it.printStackTrace()
                    reportMonitor(JsonHelper().put("code", 1002).put("source", requireActivity().javaClass.name).put("msg", it.localizedMessage).put("otherInfo", "net error").toJsonString())
                    requireView().findViewById<androidx.constraintlayout.widget.Group>(R.id.loading_start).invisible()
                    requireView().findViewById<androidx.constraintlayout.widget.Group>(R.id.loading_error).visible()
                    requireView().findViewById<TextView>(R.id.loading_message).text = "学习内容加载失败(1002)"
                }).addTo(disposables)
    }

    private fun startResourceDownload(): Boolean {
        // The tag joins both versions, e.g. resourceVersion 3 and version 7 give "3_7".
        val resourceUrl = lessonSource?.resourceUrl!!
        val courseTag = "${lessonSource?.resourceVersion}_${lessonSource?.version}"
        val downloadTo = File(StorageUtils.getCoursePath())

        val r = DownloadManager.getInstance().startDownload(resourceUrl, cid, courseTag, downloadTo.absolutePath, this as DownloadCallback)
        return r.isNotEmpty()
    }

    override fun onDestroyView() {
        // Cancels the animator before the view goes away, because its update listener calls
        // requireView.
        progressAnimator?.cancel()
        super.onDestroyView()
        // Clearing stops pending work, and dropping references means later download callbacks find
        // a null finishCallback.
        disposables.clear()
        finishCallback = null
        lesson = null
        lessonSource = null
    }

    override fun onPause() {
        super.onPause()
        // clear rather than dispose keeps the container usable, so a retry can add new
        // subscriptions after a pause.
        disposables?.clear()
    }

    override fun onResume() {
        super.onResume()
        // Forces the dialog window to fill the screen each time the dialog resumes.
        dialog?.window!!.attributes.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
            dialog?.window?.attributes = this
        }
    }

    /**
     * Sends device, network and time details with the given body; the response is ignored and
     * errors are only printed. The subscription is added to disposables, so a pause or destroy
     * cancels it.
     */
    private fun reportMonitor(otherInfo: Any) {

        AppSettings.api.pbRoomMonitor("", System.currentTimeMillis().formatDate() ?: "", AppSession.getNetworkType(),
                if (AppSession.isPad()) "APad" else "Aphone", "${Build.BRAND}-${Build.MODEL}", Build.VERSION.RELEASE.toString(),
                "course_main", cid, bodyParams = otherInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(EmptyConsumer, StackTraceConsumer)
                .addTo(disposables)
    }
}
