/*
 * Gathers helpers for the course screen into one singleton. It builds the signed JSON parameter
 * string for a course request, turns load failures into user-facing retry messages, and warms a
 * course URL through the download cache. It also places either a camera preview or a no-camera
 * placeholder at a frame read from a JSON message. The camera controller, the last applied frame
 * and the polling job are object fields shared by every caller. pauseCamera and resumeCamera act
 * on the controller that showCameraView created most recently, and stopFrameMonitor cancels the
 * loop started by startFrameMonitor.
 */
package com.dratavia.main_course

import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import com.logging.util.Logger
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.NetSecret
import com.dratavia.core.R
import com.dratavia.abc.extensions.md5
import com.dratavia.abc.nroom.service.RoomServiceConnection
import com.dratavia.abc.speech.VoiceRecordManager
import com.dratavia.abc.speech.WavRecorder
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.cameralibrary.CameraController
import com.dratavia.libdownload.CacheInfo
import com.dratavia.libdownload.DownloadRepository
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.extension.cancelTry
import com.dratavia.module.basic.extension.dpToPx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import retrofit2.HttpException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

object CourseCameraHelper {
    /**
     * Holds the controller from the latest showCameraView call; it stays null when the camera is
     * off or no view has been built.
     */
    private var cameraHelper: CameraController? = null
    private var frameMonitorJob: Job? = null
    /**
     * Holds the last frame that was applied, so a repeated message with the same geometry and flag
     * skips rebuilding the view.
     */
    private var viewSize: ViewSize? = null


    /**
     * Gives every call a 2-second limit per phase, so warming a URL in downloadCourseUrl fails
     * fast on a slow network.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(2L, TimeUnit.SECONDS)
        .readTimeout(2L, TimeUnit.SECONDS)
        .writeTimeout(2L, TimeUnit.SECONDS)
        .addInterceptor(EventTracker.requestInterceptor)
        .build()

    @JvmStatic
    fun buildRequestParams(
        course_url: String,
        startIndex: Int
    ): String {
        val ts = System.currentTimeMillis() / 1000

        // Sends startIndex zero-based (an input of 1 is sent as 0) with ts in seconds. The sign is
        // built from device id, user id and ts concatenated in that order. lowQuality is 1 only
        // when lowImageSetting is exactly true, and a null setting gives 0. A missing user falls
        // back to an empty name, pauseButton 1 and gender 0.
        return JsonHelper()
            .put("startIndex", startIndex - 1)
            .put("putaoid", AppSession.getDrataviaId())
            .put("babyName", AppSession.getUser()?.eng_name ?: "")
            .put("courseUrl", course_url)
            .put("ts", ts)
            .put("sign", NetSecret.stringFromJNI(AppSession.getDeviceId() + AppSession.getDrataviaId() + ts))
            .put("deviceUUID", AppSession.getDeviceId())
            .put("token", AppSession.getActiveToken())
            .put("device", Build.BRAND + "-" + Build.MODEL)
            .put("NDevice", Build.BRAND + "-" + Build.MODEL)
            .put("from", AppSession.getDeviceType())
            .put("appBuildVersion", "3.4.4")
            .put("appVersion", "3.4.4")
            .put("channel", AppSession.getChannel())
            .put("networkType", AppSession.getNetworkType())
            .put("systemVersion", Build.VERSION.RELEASE)
            .put("systemMemory", AppSession.getUserType())
            .put("pauseButton", AppSession.getUser()?.pauseButton ?: 1)
            .put("lowQuality", if (AppSettings.lowImageSetting == true) 1 else 0)
            .put("apiVersion", 2)
            .put("gender", AppSession.getUser()?.gender ?: 0)
            .toJsonString()
    }

    /**
     * Checks the error's type and returns the message for the first match. Only the HTTP case adds
     * the status code and only the IllegalStateException case adds the exception's own message. A
     * null error and any other type both fall back to a generic download-failure text.
     */
    fun getErrorMessage(e1: Throwable?): String {
        if (e1 == null) {
            return "下载失败，请重试"
        } else if (e1 is SocketTimeoutException) {
            return "请求超时，请重试。"
        } else if (e1 is HttpException) {
            return "请求失败，请重试。(" + e1.code() + ")"
        } else if (e1 is IllegalStateException) {
            return "下载失败,请重试。\n(" + e1.localizedMessage + ")"
        } else if (e1 is UnknownHostException) {
            return "无法连接网络，请检查网络。"
        }
        return "下载失败,请重试。"
    }

    /**
     * Puts each stack frame on its own line, ending with a newline, and returns an empty string
     * when the trace is empty.
     */
    fun getStackTraceText(e: Throwable): String {
        val sb = StringBuilder()
        val elements = e.stackTrace
        for (i in elements.indices) {
            sb.append(elements[i].toString() + "\n")
        }
        return sb.toString()
    }

    fun createRecordSession(conn: RoomServiceConnection, voiceRecordManager: VoiceRecordManager) : ScreenRecorder {
        return ScreenRecorder(conn, voiceRecordManager);
    }

    /**
     * Passes every audio chunk the manager produces straight to the WAV recorder.
     */
    fun createVoiceRecordManager(activity: CourseActivity, drataviaAsr2: WavRecorder): VoiceRecordManager {
        return VoiceRecordManager(activity) { data ->
            drataviaAsr2.writeAudio(data)
        }
    }

    fun downloadCourseUrl(activity: CourseActivity, url: String) {
        activity.runOnUiThread { //登记缓存后请求该地址，再移除缓存
            // Runs in GlobalScope, so the request is not cancelled when the activity goes away.
            GlobalScope.launch {
                val cacheInfo: CacheInfo? =
                    DownloadRepository.instance?.getOrCreateCache(
                        "situation2",
                        url.md5(),
                        url
                    )
                // The request and the cache removal run together in this try. If the request
                // throws, the cache entry stays registered and the error is only printed.
                withContext(Dispatchers.IO) {
                    try {
                        httpClient.newCall(
                            Request.Builder().url(url).build()
                        ).execute().close()
                        if (cacheInfo != null) {
                            DownloadRepository.instance?.removeCache(
                                cacheInfo
                            )
                        }
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    @JvmStatic
    fun showCameraView(mActivity : CourseActivity, msg: String) {
        //---------- 创建相机
        val jobj = JSONObject(msg)
        // Requires a "frame" object with numeric x, y, width and height; otherwise JSONObject
        // throws and nothing is shown.
        val frame = jobj.getJSONObject("frame")
        //---------- 处理frame
        val width = frame.getDouble("width")
        val height = frame.getDouble("height")
        // Drops the fractional part of each coordinate, so 120.9 becomes 120.
        val w = width.toInt()
        val h = height.toInt()
        val x = frame.getDouble("x").toInt()
        val y = frame.getDouble("y").toInt()
        val size = ViewSize()
        size.width = w
        size.height = h
        size.x = x
        size.y = y
        // A "top" value of 1 marks the frame active and is passed to the camera controller; a
        // missing "top" counts as 0.
        size.active = jobj.optInt("top", 0) == 1
        // Depends on ViewSize equality: the second of two identical messages returns here without
        // touching the layout.
        if (viewSize == size) {
            return
        }
        viewSize = size

        //---------- 创建布局

        val cameraRoot = mActivity.mFrameLayout.findViewWithTag<View>("camera_root")
        // Releases the old camera before its view is removed, so two controllers never hold the
        // preview at once.
        if (cameraRoot != null) {
            cameraHelper?.release()
            mActivity.mFrameLayout.removeView(cameraRoot)
            cameraHelper = null
        }

        val constraintLayout = ConstraintLayout(CourseActivity.mActivity)
        constraintLayout.layoutParams = RelativeLayout.LayoutParams(w, h)
        constraintLayout.tag = "camera_root"
        // Positions the container by translation relative to its parent, using the frame's x and
        // y.
        constraintLayout.x = x.toFloat()
        constraintLayout.y = y.toFloat()

        if (BasicState.openCamera) {
            cameraHelper = CameraController(
                mActivity, false, true, size.active
            )
            var preview = cameraHelper?.createPreview()

            // Sizes the preview from constraints plus the 4:3 ratio. A wider frame, such as
            // 400x200 (ratio 2), pins start and end, so the preview is 400x300 aligned to the top.
            // A narrower frame, such as 300x300, pins top and bottom, so the preview is 400x300
            // aligned to the end.
            val lp = ConstraintLayout.LayoutParams(0, 0)
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            val ratio = width / height
            Logger.log("$ratio================${4 / 3f}=====$size")
            if (ratio > 4 / 3f) {
                lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            } else {
                lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
            lp.dimensionRatio = "4:3"
            preview?.layoutParams = lp
            preview?.tag = "camera_view"
            constraintLayout.addView(preview)
        } else {  //关闭状态下
            val ivBg = ImageView(mActivity)
            // ConstraintSet finds views by id, so both images need generated ids before the set is
            // cloned.
            ivBg.id = View.generateViewId()
            ivBg.setImageResource(R.drawable.app_room_nocamera)
            ivBg.layoutParams = ConstraintLayout.LayoutParams(-1, -1)
            ivBg.scaleType = ImageView.ScaleType.CENTER_CROP

            constraintLayout.addView(ivBg)
            val ivClearBg = ImageView(mActivity)
            // The icon is 40dp on a pad and 30dp elsewhere.
            val dp70 = (if (AppSession.isPad()) 40 else 30).dpToPx
            ivClearBg.id = View.generateViewId()
            ivClearBg.layoutParams = ConstraintLayout.LayoutParams(dp70, dp70)
            ivClearBg.setImageResource(R.drawable.app_room_no_camera2)
            constraintLayout.addView(ivClearBg)
            // Cloned after both images are added, so the set includes them; then the icon is
            // pinned to the top-end corner with 10dp margins.
            val set = ConstraintSet()
            set.clone(constraintLayout)
            set.connect(ivClearBg.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            set.connect(ivClearBg.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            set.setMargin(ivClearBg.id, ConstraintSet.END, 10.dpToPx)
            set.setMargin(ivClearBg.id, ConstraintSet.TOP, 10.dpToPx)
            set.applyTo(constraintLayout)
        }


        mActivity.mFrameLayout.addView(constraintLayout)

        // Starts the preview only after its view is attached; in placeholder mode cameraHelper is
        // null and nothing runs.
        cameraHelper?.resume()
    }

    @JvmStatic
    fun pauseCamera() {
        cameraHelper?.release()
    }

    @JvmStatic
    fun resumeCamera() {
        cameraHelper?.resume()
    }

    @JvmStatic
    fun startFrameMonitor( mActivity : CourseActivity, callback: (() -> Unit)) {
        // Cancels any earlier loop so only one monitor runs at a time.
        frameMonitorJob?.let { it.cancelTry() }
        frameMonitorJob = mActivity.lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                // Aims for one callback every 100 ms. A callback that takes 30 ms is followed by a
                // 70 ms wait. One that throws is treated as taking 50 ms, and one that takes 100
                // ms or more is followed by no wait. The job is tied to the activity's
                // lifecycleScope.
                var cost = runCatching {
                    val start = System.currentTimeMillis()
                    callback()
                    System.currentTimeMillis() - start
                }.getOrDefault(50L)
                if (cost < 100L) {
                    delay(100L - cost)
                }
            }
        }
    }

    @JvmStatic
    fun stopFrameMonitor() {
        frameMonitorJob?.let { it.cancelTry() }
    }
}
