/*
 * Decides whether screen recording can run on this device and reports an Int result to a callback
 * the caller supplies. Total memory is read on an IO thread first, and a low reading ends the
 * check with -1. Otherwise, on Lollipop and later, the dialog asks for screen-capture permission.
 * It then mirrors the screen into an ImageReader sized to the activity's frame layout. On the
 * first frame it times three screenshots and averages fps to choose 3, 1 or -1. If the user
 * declines, a follow-up dialog either asks again or turns recording off and reports 0.
 */
package com.dratavia.main_course

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.orhanobut.logger.Logger
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.core.SuperDialog
import com.dratavia.abc.dialog.BaseDialogFragment
import com.dratavia.abc.utils.CatonMonitor
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.abc.utils.StorageUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Results passed to the callback are -1 (memory or fps below threshold), 0 (user turned recording
 * off), 1 (check could not run or was too slow) and 3 (three screenshots succeeded quickly).
 */
class CheckPhoneDialog : BaseDialogFragment<Any>() {
    private var disposable: Disposable? = null
    private var activity: CourseActivity? = null
    private var callback: ((result: Int) -> Unit)? = null
    /**
     * Read once when the fragment is constructed; it decides whether the explanatory dialog
     * appears before the system permission prompt.
     */
    private var hasShownBefore: Boolean =
        PreferenceHelper.getBoolean("hasShowBefore", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        setNotFloat()
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_loading_common
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting activity must be a CourseActivity, because this cast throws for any other
        // host; the projection manager, connection and capture state are all kept on it.
        activity = requireActivity() as CourseActivity
    }

    /**
     * Writes both the field and the preference, so later instances of this dialog also skip the
     * explanatory screen.
     */
    private fun updateHasShownBefore(d: Boolean) {
        this.hasShownBefore = d
        PreferenceHelper.putBoolean("hasShowBefore", d)
    }

    override fun setupViews() {
        val msg = requireView().findViewById<TextView>(R.id.loading_message)
        msg.text = "正在处理..."

        // The map runs on the IO thread; a reading strictly between 0 and 1800 gives -1 and logs
        // an event, so 1500 gives -1 while 0 or 2048 give 0 and the check continues.
        disposable = Observable.fromCallable(MemSizeReader)
            .subscribeOn(Schedulers.io())
            .map {
                return@map if (it > 0 && it < 1800f) {
                    activity?.conn?.sendEvent("record_check", "memSize" to it, "which" to "mem")
                    -1
                } else 0
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only -1 reaches this branch, and it ends the check before any permission is
                // requested.
                if (it != 0) {
                    callback?.invoke(it)
                    dismissAllowingStateLoss()
                    return@subscribe
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The manager is cached on the activity so that showRecordAfterDialog and
                    // onActivityResult reuse the same instance.
                    if (activity?.projectionManager == null) {
                        activity?.projectionManager =
                            context?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                    }
                    // Request code 1101 must match the one onActivityResult checks, or the grant
                    // is ignored.
                    if (hasShownBefore) {
                        startActivityForResult(
                            activity?.projectionManager?.createScreenCaptureIntent(),
                            1101
                        )
                    } else {
                        // The flag is saved before the dialog is shown, so closing it without
                        // confirming still counts as shown.
                        updateHasShownBefore(true)

                        SuperDialog.Builder(requireActivity())
                            .setStyleRes(R.layout.dialog_screen_recod_before)
                            .setFullScreen()
                            .setCancelable(false)
                            .setInitView { d, _ ->
                                d.requireView()
                                    .findViewById<ImageView>(R.id.record_before_close).setOnClickListener {
                                        // Closing the explanatory dialog is treated like a refusal
                                        // and leads to the follow-up dialog.
                                        d.dismissAllowingStateLoss()
                                        showRecordAfterDialog()
                                    }

                                d.requireView()
                                    .findViewById<TextView>(R.id.record_before_confirm).setOnClickListener {
                                        d.dismissAllowingStateLoss()
                                        startActivityForResult(
                                            activity?.projectionManager?.createScreenCaptureIntent(),
                                            1101
                                        )
                                    }
                            }
                            .show()
                    }
                } else {
                    // Below Lollipop there is no MediaProjection API, so the check reports 1.
                    callback?.invoke(1)
                    dismissAllowingStateLoss()
                }
            }, {
                // If reading memory fails, the callback gets 1 and an error event tagged "fbo" is
                // sent.
                it.printStackTrace()
                callback?.invoke(1)
                dismissAllowingStateLoss()
                activity?.conn?.sendEvent("record_check_error", "msg" to it.localizedMessage, "which" to "fbo")
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for other request codes pass through untouched.
        if (requestCode == 1101) {
            if (resultCode == Activity.RESULT_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity?.apply {
                        mediaProjection =
                            this.projectionManager?.getMediaProjection(resultCode, data)
                    }

                    // getMediaProjection can return null, and without a projection no capture is
                    // possible, so the check ends with 1.
                    if (activity?.mediaProjection == null) {
                        Logger.i("mediaProjection = null")
                        callback?.invoke(1)
                        dismissAllowingStateLoss()
                        return
                    }
                    // The capture size follows the frame layout's current measured size.
                    val h = activity?.mFrameLayout?.height ?: 0
                    val w = activity?.mFrameLayout?.width ?: 0
                    // The reader is held on CourseActivity's companion rather than on this
                    // fragment, so it is still there after the dialog is dismissed.
                    CourseActivity.imageReader = ImageReader.newInstance(
                        w,
                        h,
                        PixelFormat.RGBA_8888,
                        1//最大的同时存在的image数量
                    )

                    // The virtual display mirrors the screen into the reader's surface; when the
                    // activity has no dpi value, DENSITY_XXHIGH is used.
                    activity?.mediaProjection?.createVirtualDisplay(
                        "ScreenShout",
                        w,
                        h,
                        activity?.dpi ?: DisplayMetrics.DENSITY_XXHIGH,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        CourseActivity.imageReader.surface,
                        null,
                        null
                    )

                    // A null handler delivers the callback on the current thread's looper.
                    CourseActivity.imageReader.setOnImageAvailableListener(
                        ImageAvailableListener(),
                        null
                    )
                }
            } else {
                // A refused permission prompt gets a second chance through the follow-up dialog.
                showRecordAfterDialog()
                return
            }

        }
    }

    /**
     * Confirm requests capture permission again. Cancel turns recording off in AppSettings and on
     * the activity, then reports 0 and closes this dialog as well.
     */
    private fun showRecordAfterDialog() {
        SuperDialog.Builder(requireActivity())
            .setStyleRes(R.layout.dialog_screen_record_after)
            .setFullScreen()
            .setCancelable(false)
            .setInitView { d, _ ->
                d.requireView()
                    .findViewById<TextView>(R.id.record_after_confirm)
                    .setOnClickListener {
                        d.dismissAllowingStateLoss()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (activity?.projectionManager == null) {
                                activity?.projectionManager =
                                    context?.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
                            }
                            startActivityForResult(
                                activity?.projectionManager?.createScreenCaptureIntent(),
                                1101
                            )
                        } else {
                            callback?.invoke(1)
                            dismissAllowingStateLoss()
                        }
                    }
                d.requireView()
                    .findViewById<TextView>(R.id.record_after_cancle)
                    .setOnClickListener {
                        d.dismissAllowingStateLoss()
                        AppSettings.screenRecordEnabled = false
                        activity?.isScreenRecord = false
                        callback?.invoke(0)
                        dismissAllowingStateLoss()
                    }
            }
            .show()
    }

    /**
     * Disposing stops a memory read that is still pending, and clearing the callback keeps a late
     * screen-check result from reaching the caller.
     */
    override fun releaseResources() {
        disposable?.dispose()
        callback = null
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }

    /**
     * The callback is stored before the dialog is shown, since every path ends by invoking it.
     */
    fun show(fm: FragmentManager?, callback: ((result: Int) -> Unit)?) {
        this.callback = callback
        super.showInManager(fm)
    }

    private inner class ImageAvailableListener : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader) {
            // Unregistering at once means only the first frame starts a check, even though the
            // display keeps producing frames.
            CourseActivity.imageReader.setOnImageAvailableListener(null, null)

            // GlobalScope runs the check on the default dispatcher and is not tied to the
            // fragment's lifecycle.
            GlobalScope.launch {
                runScreenCheck()
            }
        }

        private suspend fun runScreenCheck() {
            var result = 0
            try {
                val begin = System.currentTimeMillis()
                var success = 0
                var fps = 0
                // Three samples are taken 200 ms apart, and each successful bitmap is recycled
                // straight away.
                for (i in 0..2) {
                    val bm = CourseActivity.screenShotByReflect()
                    if (bm != null) {
                        success++
                        bm.recycle()
                    }

                    fps += CatonMonitor.fps
                    delay(200)
                }
                var duration = System.currentTimeMillis() - begin
                // The average time per sample, less the 200 ms delay, is the screenshot cost: a
                // total of 750 ms gives 250 − 200 = 50, which yields 3 when all three succeeded,
                // while 900 ms gives 100, which yields 1.
                duration = (duration / 3) - 200
                result =
                    if (duration < 99 && success == 3) 3
                    else 1
                fps /= 3
                // Averaged fps below the template's threshold, or below 50 if no template sets
                // one, overrides the duration result with -1.
                if (fps < (AppSettings.currentTemplate?.record_config?.android_fps_threshold
                        ?: 50)
                ) {
                    result = -1
                }
                activity?.conn?.sendEvent(
                    "record_check",
                    "duration" to duration,
                    "which" to "screen",
                    "errorCount" to (3 - success),
                    "fps" to fps
                )
            } catch (e: Throwable) {
                // Any failure during sampling reports 1 and sends an error event tagged "screen".
                e.printStackTrace()
                result = 1
                activity?.conn?.sendEvent(
                    "record_check_error",
                    "msg" to e.localizedMessage,
                    "which" to "screen"
                )
            } finally {
                // The finally block runs on both the success path and the error path, and it
                // switches to the main thread before invoking the callback and dismissing.
                withContext(Dispatchers.Main) {
                    callback?.invoke(result)
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    /**
     * Wraps the total-memory lookup as a Callable so that Observable.fromCallable can run it on
     * the IO scheduler.
     */
    private object MemSizeReader : Callable<Float> {
        override fun call() = StorageUtils.getTotalMemory()
    }
}
