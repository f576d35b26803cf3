/*
 * Hosts a Tencent X5 web page inside the app and serves as the native side of the page's
 * JavaScript bridge. initView reads the page id and URL from the arguments, configures the
 * WebView, and registers two script interfaces that call back into this fragment through JsBridge.
 * Native results go back to the page as JavaScript calls through runScript. Course launching flows
 * through openCourseWhenPermitted, then openCourseWithSuggestion, then openCourse, then
 * RoomActivity or openCourseRoom. openCourseRoom stores pendingUrl and isReplay, and
 * onActivityResult reads them back when request 999 returns. Lifecycle callbacks pause or resume
 * the WebView, release every audio player and stop speech recognition.
 */
package com.dratavia.abc.web

import android.app.Activity
import com.dratavia.module.basic.BasicMarker
import com.dratavia.module.basic.EventTracker
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.core.AppSettings
import com.dratavia.core.AppSession
import android.content.ClipboardManager
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.logging.util.Logger
import com.dratavia.core.R
import com.dratavia.core.AppSettings.assetBaseUrl
import com.dratavia.abc.audio.AudioPlayer
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.bean.LessonLesson
import com.dratavia.abc.bean.LessonSource
import com.dratavia.abc.bean.DrataviaASRParams
import com.dratavia.abc.bean.SpeechService
import com.dratavia.abc.dialog.DialogStepDownloading
import com.dratavia.abc.dialog.ParentConfirmDialog
import com.dratavia.abc.extensions.clearAudioCache
import com.dratavia.abc.extensions.handleHuaweiCancel
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.prepareOpenPage
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.refreshCourse
import com.dratavia.abc.extensions.notifyGallery
import com.dratavia.abc.extensions.sendGlobalBroadcast
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.extensions.sendMTAEvent
import com.dratavia.abc.extensions.setArgs
import com.dratavia.abc.extensions.setKeepScreenOn
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.startForResult
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.abc.extensions.startRouteActivityForResult
import com.dratavia.abc.extensions.shareImageFile
import com.dratavia.abc.extensions.formatDate
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.extensions.writeErrorToLog
import com.dratavia.abc.extensions.writeInfoToLog
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.abc.nroom.RoomActivity
import com.dratavia.abc.singleactivity.BirthdayActivity
import com.dratavia.abc.speech.SpeechManager
import com.dratavia.abc.utils.CatonMonitor
import com.dratavia.abc.utils.JsonHelper
import com.dratavia.abc.utils.MediaUploader
import com.dratavia.abc.utils.PerformanceMonitor
import com.dratavia.libdownload.DownloadManager
import com.dratavia.main_course.CourseActivity
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.extension.checkAllPermission
import com.dratavia.module.basic.extension.checkMicPermission
import com.dratavia.module.basic.extension.checkCameraPermission
import com.dratavia.module.basic.extension.checkWritePermission
import com.dratavia.module.basic.extension.optString
import com.dratavia.module.basic.extension.getString
import com.dratavia.module.basic.extension.hasCocosProcess
import com.dratavia.module.basic.extension.p
import com.dratavia.module.basic.extension.getInt
import com.dratavia.module.basic.extension.pError
import com.dratavia.module.basic.extension.optString
import com.dratavia.module.basic.extension.put
import com.dratavia.module.basic.extension.showNormalDialog
import com.dratavia.module.basic.extension.showTaotaoDialog
import com.dratavia.module.basic.extension.chinese
import com.dratavia.module.basic.extension.parseJsonObject
import com.dratavia.module.basic.extension.getInt
import com.dratavia.module.basic.extension.getString
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.cos.NetworkHelper
import com.dratavia.module.basic.route.DrataviaRoute
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.dialog_step_advice_download.*
import kotlinx.android.synthetic.main.fragment_web.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * Implements JsBridge, so the AndroidInterface and ASRBridge objects registered in initView can
 * forward page calls to the overrides below. Results reach the page only through runScript.
 */
open class WebFragment : BaseFragment<X5WebView, WebViewModel>(), JsBridge {
    /**
     * This is a getter and not a stored field, so it reads parentActivity again on every access.
     * Each use goes through a safe call because the value may be null.
     */
    private val callback get() = parentActivity

    /**
     * Written by openCourseRoom from the lesson's onlyCalledCourseFinished flag. Read by
     * onActivityResult to decide whether the closing script runs.
     */
    private var isReplay = false
    /**
     * Holds the JavaScript that openCourseRoom wants run after CourseActivity returns with request
     * code 999. It is passed to handleCourseClosed.
     */
    private var pendingUrl = ""
    /**
     * Its fields are read by uploadPendingAnswer, getUigsTime and getWxSessionId.
     * uploadPendingAnswer clears it after one use.
     */
    private var pendingResult: JSONObject? = null
    /**
     * Set by onReceivedError to the failing URL so reportErrorToJs can include it in the error
     * report.
     */
    private var errorUrl: String? = null
    /**
     * Recycled in onDestroyView when not already recycled.
     */
    private var cachedBitmap: Bitmap? = null
    /**
     * Set by openCourseRoom. Dismissed when the in-cocos broadcast arrives in onReceiveIntent, or
     * when the fragment starts again in onStart.
     */
    private var loadingDialog: BaseDialog<*>? = null
    //页面id，埋点上报时作为参数传递
    private  var pageId :String="0_0_0"
    /**
     * The page address from the "url" argument. It is loaded once, sent in error reports, and used
     * as CatonMonitor's channel in onResume.
     */
    private  var url :String=""
    override fun getLayoutId(): Int {
        return R.layout.fragment_web
    }

    override fun createViewModel(): WebViewModel {
        return ViewModelProvider(this).get(WebViewModel::class.java)
    }

    fun isPortrait() {

    }

    fun isImmersive() {

    }

    override fun initView() {
        // Replaces the "0_0_0" default with the "cid" argument, or an empty string when that
        // argument is missing.
        pageId =arguments?.getString("cid")?:""
        url =arguments?.getString("url")?:""
        // Without a URL nothing is configured or loaded. The user sees a dialog, and confirming it
        // finishes the host activity.
        if (url.isEmpty()){
            activity?.let {
                it.showTaotaoDialog("无法开发当前页"){
                    activity?.finish()
                }
            }
            return
        }
        //禁用网页视频全屏
        webView.x5WebViewExtension?.also { ext->
            val data = Bundle()
            data.putBoolean("standardFullScreen", false)
            data.putBoolean("supportLiteWnd", false)
            data.putInt("DefaultVideoScreen", 1)
            ext.invokeMiscMethod("setVideoParams", data)
        }
        webView.settings.let {setting->
            setting.allowFileAccess = true
            setting.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            setting.setSupportZoom(false)
            setting.builtInZoomControls = false
            setting.useWideViewPort = true
            setting.setSupportMultipleWindows(false)
            setting.setAppCacheEnabled(true)
            setting.domStorageEnabled = true
            setting.javaScriptEnabled = true
            setting.setGeolocationEnabled(true)
            setting.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
            setting.setAppCachePath(context?.getDir("appcache", 0)?.path)
            setting.setDatabasePath(context?.getDir("database", 0)?.path)
            setting.setGeolocationDatabasePath(context?.getDir("geolocation", 0)?.path)
            setting.pluginState = WebSettings.PluginState.ON_DEMAND
            setting.minimumFontSize = 4
            setting.blockNetworkImage = false
            setting.loadsImagesAutomatically = true
            setting.loadWithOverviewMode = true
            setting.savePassword = false
            // Appends markers to the default user agent so served pages can tell they run in-app
            // and whether the device is a pad ("Apad") or a phone ("Aphone").
            setting.setUserAgent(setting.userAgentString+" AndroidBrowser/11.6.4.950 KidLearning_InApp_Android "+if(AppSession.isPad()) "Apad" else "Aphone")
        }
        webView.webChromeClient = CustomChromeClient(this@WebFragment)


        // Page loads are handled in place. Finished loads notify the page and hide the loader,
        // payment schemes are intercepted, and load errors swap in a bundled error page and send a
        // report.
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Tells the page whether WeChat is installed, passing 1 or 0, so it can adjust
                // payment or share options.
                runScript("weChatWhetherInstalled(${if(DrataviaRoute.instance.getWechatInstall()) 1 else 0})")
                callback?.hideLoading()
                // Ten seconds after each finished load, a local load-success broadcast is sent.
                // Because it runs on the fragment's coroutine scope, leaving the screen before
                // then may cancel it.
                this@WebFragment.launch {
                    delay(10_000)
                    context?.sendLocalBroadcast("com.dratavia.module.basic.load.success")
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                "Load a innerWeb url:$url CurrentNetType:${AppSession.getNetworkType()}".writeInfoToLog(javaClass.simpleName)
                if (url != null && !url.startsWith("")) {
                    // Routes by prefix. A weixin pay link opens in an external app only when
                    // WeChat is installed and a parent confirms. A tenpay page is reloaded with a
                    // fixed Referer header. An alipays link is parsed as an intent URI and needs
                    // both a resolving activity and parent confirmation. Anything else loads in
                    // this WebView.
                    when {
                        url.startsWith("weixin://wap/pay?") -> {
                            if(DrataviaRoute.instance.getWechatInstall()) {
                                ParentConfirmDialog().setNotFloat().show(childFragmentManager) {
                                    if (it) {
                                        val intent = Intent()
                                        intent.action = Intent.ACTION_VIEW
                                        intent.data = Uri.parse(url)
                                        startActivity(intent)
                                    }
                                }
                            }
                            else{
                                this@WebFragment.toast("您没有安装微信")
                            }
                        }
                        url.startsWith("https://wx.tenpay.com")->{
                            try {
                                // If the WebView rejects the extra-header overload with
                                // UnsupportedOperationException, the exception is caught and
                                // ignored, and no navigation happens.
                                view?.loadUrl(url, mapOf("Referer" to "https://www.learning.example"))
                            }catch (e: UnsupportedOperationException ){

                            }
                        }
                        url.startsWith("alipays://") -> {
                            val intent = Intent.parseUri(url,  Intent.URI_INTENT_SCHEME)
                           if(context?.packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) ==null){
                               this@WebFragment.toast("您没有安装支付宝")
                           }else {
                               ParentConfirmDialog().setNotFloat().show(childFragmentManager){
                                   if(it){
                                       startActivity(intent)
                                   }

                               }
                           }
                        }
                        else   -> view?.loadUrl(url)
                    }
                    return true
                }
                // Otherwise the URL is handed to an external VIEW intent, but only when the SIM is
                // ready. Every path returns true, so the WebView never navigates on its own from
                // here.
                if ((activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simState == TelephonyManager.SIM_STATE_READY) {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                    startActivity(intent)
                }
                return true
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, error: String?, url: String?) {
                // Kept for the report that reportErrorToJs builds below.
                errorUrl = url
                Logger.debug("onReceivedError errorCode = $errorCode,error = $error")
                callback?.restoreBackButton()
                "Show error page:$url | $error CurrentNetType:${AppSession.getNetworkType()}".writeInfoToLog(javaClass.simpleName)
                // Replaces the failed page with a bundled HTML file under android_asset/web. A
                // "phone" variant is used unless the activity is locked to landscape.
                view?.loadUrl("file:///android_asset/web/${if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) "" else "phone"}.html")
                reportErrorToJs(errorCode, error ?: "webView received error")
            }
        }

        // Registers the bridges on the page's window as "android" and "ASRBridge". Each receives
        // this fragment, so page calls land in the JsBridge overrides.
        webView.addJavascriptInterface(AndroidInterface(this), "android")
        webView.addJavascriptInterface(ASRBridge(this), "ASRBridge")
        "Open a WebActivity url:$url CurrentNetType:${AppSession.getNetworkType()}".writeInfoToLog(javaClass.simpleName)
        // Adds a time query parameter to avoid cached copies, using & when a query already exists.
        // Example: "a.html?x=1" becomes "a.html?x=1&time=1700000000000".
        webView.loadUrl(
            if (url.contains("?")) {
                "$url&time=${System.currentTimeMillis()}"
            } else {
                "$url?time=${System.currentTimeMillis()}"
            }
        )
        // Creates the cookie sync manager and flushes cookies once after the load has been
        // started.
        CookieSyncManager.createInstance(context)
        CookieSyncManager.getInstance().sync()
    }

    /**
     * Despite its name, this sends nothing to the page. It runs on GlobalScope, so the report is
     * not tied to the fragment's lifecycle. It collects two ping results, builds a JSON report
     * with the timestamp, opened URL, failing URL, code and message, and posts it as
     * "openViewtype_ERROR"-style monitoring of type "openView_ERROR" with pageId as cid. Any
     * exception is caught and printed.
     */
    private fun reportErrorToJs(errorCode: Int, errorMsg: String) {
        GlobalScope.launch {
            try {
                val ping = fetchBody("learning.example")
                val pingWeb = fetchBody("webres.learning.example")

                val timeStamp = System.currentTimeMillis().formatDate() ?: ""

                val report = JsonObject()
                report.addProperty("timeStamp", timeStamp)
                report.addProperty("openViewtype", "")
                report.addProperty("openView", url)
                report.addProperty("errorUrl", errorUrl)
                report.addProperty("errorCode", errorCode)
                report.addProperty("errorMsg", errorMsg)
                report.add("", ping)
                report.add("pingWeb", pingWeb)
                EventTracker.basicApiService.pbMonitor(
                    type = "openView_ERROR",
                    time = timeStamp,
                    from = "web", productID = "",
                    cid = pageId,
                    body = report
                )
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Constructs PingRunner with the target host and an empty array on the IO dispatcher. It
     * returns that same array once the call has finished.
     */
    suspend fun fetchBody(ip: String): JsonArray {
        val result = JsonArray()
        withContext(Dispatchers.IO) {
            PingRunner(ip, result)
        }
        return result
    }

    fun loadData() { }

    override fun onReceiveIntent(intent: Intent?) {
        // Runs on the UI thread and ignores broadcasts unless the fragment is at least STARTED. A
        // broadcast that arrives while stopped is dropped, not queued.
        activity?.runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                when (intent?.action) {
                    "" -> {
                        // The course list is refreshed only when the code extra equals 10118. A
                        // missing extra defaults to 0 and is ignored.
                        if (intent.getIntExtra("code", 0) == 10118) {
                            activity?.refreshCourse()
                        }
                    }
                    "com.dratavia.module.basic.iam.incocos" -> {
                        // This broadcast ends the loading dialog that openCourseRoom opened before
                        // starting CourseActivity.
                        loadingDialog?.dismiss()
                        loadingDialog = null
                    }
                    "" -> {
                        activity?.refreshCourse()
                    }
                    "com.dratavia.abc.huawei.not.tell.cancle" -> {
                        activity?.handleHuaweiCancel()
                    }
                }
            }
        }
    }

    override fun getReceiverActions(): Array<String>? {
        // Broadcast registration follows this list, so any action added to the when block in
        // onReceiveIntent must also be listed here.
        return arrayOf("", "com.dratavia.module.basic.iam.incocos", "", "com.dratavia.abc.huawei.not.tell.cancle")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 999 is the request code that openCourseRoom uses for CourseActivity. With isReplay true,
        // the closing script runs only on RESULT_OK. With isReplay false, it runs only on any
        // other result.
        if (requestCode == 999) {
            if (resultCode == Activity.RESULT_OK) {
                handleCourseClosed(pendingUrl, !isReplay)
            } else {
                handleCourseClosed(pendingUrl, isReplay)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        webView.resumeTimers()
        webView.onResume()
        // Tells the page the user came back, the counterpart of appUserClickHome in onPause.
        runScript("appUserClickHomeBack()")
        CatonMonitor.channel = this.url

    }

    override fun onPause() {
        super.onPause()
        webView.pauseTimers()
        webView.onPause()
        runScript("appUserClickHome()")
        // Every audio source stops when the fragment pauses: both shared players and each picbook
        // player in audioPlayers. The map is emptied, so resumeAudio afterwards finds no entry.
        AudioPlayer2.getInstance().stop()
        AudioPlayer.instance.release()
        audioPlayers.values.forEach {
            it.release()
        }
        audioPlayers.clear()
    }

    override fun onStart() {
        super.onStart()
        // Covers the case where the loading dialog is still showing when the user returns from
        // CourseActivity. The state-loss variant avoids a crash if state has already been saved.
        loadingDialog?.dismissAllowingStateLoss()
    }

    override fun onStop() {
        super.onStop()
        // Stops any running speech recognition started by startAsrRecording. onDestroyView later
        // cancels the whole engine.
        SpeechManager.getInstance().stopRecognition()

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The synthetic view reference may already be null here, so the destroy uses a safe call.
        webView?.destroy()
        SpeechManager.getInstance().cancelEngine()

        if (cachedBitmap == null || !cachedBitmap!!.isRecycled) {
            cachedBitmap?.recycle()
        }
    }

    override fun runScript(function: String) {
        // Script results are discarded because the callback is null. Calls after the view is gone
        // do nothing.
        webView?.evaluateJavascript(function, null)
    }

    override fun getFontPaths(): List<String>? {
        // Maps each file in the assets fonts folder to a URL under assetBaseUrl. Example: "a.ttf"
        // becomes "${assetBaseUrl}fonts/a.ttf". It returns null when the folder cannot be listed.
        return resources.assets.list("fonts")?.map {
            "${assetBaseUrl}fonts/$it"
        }
    }

    override fun pickUpGift(params: String) {
        // Position 0 logs the activity_get_zero event, and any other position, including a missing
        // one, logs activity_get_bottom.
        val position = JSONObject(params).optInt("position")
        if (position == 0) {
            context?.sendMTAEvent("first_gift", Pair("activity_get_zero", "activity_get_zero"))
        }
        else{
            context?.sendMTAEvent("first_gift", Pair("activity_get_bottom", "activity_get_bottom"))
        }
        // Opens BirthdayActivity with the gift URL, or an empty string, and finishes the host
        // activity when that activity reports back.
        startForResult<BirthdayActivity>(Pair("meetGiftUrl", JSONObject(params).optString("url") ?: "")) {
            activity?.finish()
        }
    }

    override fun uploadPendingAnswer(score: Float) {
        // Uses org.json getters, which throw when a key is missing. The upload runs only when
        // isFinished is 1, but pendingResult is cleared after any successful read.
        pendingResult?.let {
            val content = it.getString("content")
            val isFinished = it.getInt("isFinished")
            val wechatSessionId = it.getString("wx_session_id")
            val sendTime = it.getLong("sendTime")
            val path = it.getString("path")
            val answer = it.getString("answer")
            if (isFinished == 1) {
                context?.let { context -> MediaUploader.uploadAnswerRecord(path, score, content, answer, wechatSessionId, context, pageId, false, false, sendTime) }
            }
            pendingResult = null
        }
    }

    override fun getUigsTime(): String? {
        return pendingResult?.getString("uigs_t")
    }

    override fun getWxSessionId(): String? {
        return pendingResult?.getString("wx_session_id")
    }

    /**
     * Picbook players keyed by the audio URL they were created for. Entries are removed on
     * completion, stopAudio or onPause.
     */
    private val audioPlayers = HashMap<String, IjkMediaPlayer>()


    override fun playPicbookAudio(params: String) {
        // A new player is created on each call. The URL doubles as the map key and the identifier
        // sent back to the page.
        val mediaPlayer = IjkMediaPlayer()
        mediaPlayer.setDataSource(params)
        mediaPlayer.setOnPreparedListener {
            // Reports duration in seconds, for example 2500 ms becomes "2.5". It then polls every
            // 100 ms and sends the current position while isPlaying stays true.
            runScript("appStartPlayAudioCallback(\"${it.duration / 1000.0F}\",\"${it.dataSource}\")")
            launch {
                while (it.isPlaying) {
                    (it.dataSource + "" + it.currentPosition / 1000.0F).print("tester")
                    runScript("appPlayingAudioCallback(\"${it.dataSource}\",${it.currentPosition / 1000.0F})")
                    delay(100L)
                }
            }
            it.start()
        }
        mediaPlayer.setOnCompletionListener {
            runScript("appAudioPlayCallback(\"${it.dataSource}\")")
            // On completion the page is notified, the cached audio file for this URL is cleared,
            // and the player is dropped from the map and released.
            BaseApplication.context.clearAudioCache(it.dataSource + "")
            audioPlayers.remove(it.dataSource)
            it.release()
        }
        audioPlayers[params] = mediaPlayer
        mediaPlayer.prepareAsync()
    }

    override fun pauseAudio(url: String) {
        // Pauses the shared AudioPlayer2 as well as the picbook player for this URL, because the
        // page may be using either one.
        AudioPlayer2.getInstance().pause()
        audioPlayers[url]?.pause()
    }

    override fun resumeAudio(url: String) {
        AudioPlayer2.getInstance().resume()
        audioPlayers[url]?.start()
    }

    override fun appLogin() {
        // Login opens only while the fragment is resumed. In other states the call is dropped
        // without any callback to the page.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            activity?.openLogin(false) { success: Boolean ->
                if (success) {
                    runScript("appLoginSuccess()")
                } else {
                    runScript("appLoginCancel()")
                }
            }
        }
    }

    override fun startAsrRecording(params: String) {
        val activity = activity
        if (activity != null) {
            // Runs only after microphone permission is granted. The task id is the current time in
            // milliseconds.
            activity.checkMicPermission {
                val jsonHelper = JsonHelper(params)
                val taskId = System.currentTimeMillis()
                val answers = jsonHelper.getStringList("answers")
                val speechServices = jsonHelper.getObjectList("speechServices")
                val services = ArrayList<SpeechService>()
                // When the speechServices object list is absent, a plain string list becomes
                // services with no parameters. Otherwise each object gives a serverName,
                // defaulting to empty, and the speechInfo object under params.
                if (speechServices == null) {
                    val stringList = jsonHelper.getStringList("")
                    if (stringList != null) {
                        for (value in stringList) {
                            services.add(
                                SpeechService(
                                    value,
                                    null
                                )
                            )
                        }
                    }
                } else {
                    for (item in speechServices) {
                        val serverName = item.getString("serverName") ?: ""
                        val speechParams = item.getObject("params").getValue("speechInfo")
                            ?: JsonObject()
                        services.add(
                            SpeechService(
                                serverName,
                                DrataviaASRParams(speechParams)
                            )
                        )
                    }
                }
                val streamType = jsonHelper.getBoolean("streamType")
                val duration = jsonHelper.getFloat("")
                // With streamType set, every partial result goes to the page through sendResult.
                // Otherwise only the final result does. The result text is inserted unquoted, so
                // it must already be valid JavaScript.
                SpeechManager.getInstance().startRecognition(taskId, { it ->
                    "${it.isFinish} ${it.from} ${it.result}".p()
                    val result =
                        "sendResult({\"content\": ${it.result}, \"isFinished\":${if (it.isFinish) 1 else 0}})"
                    Logger.debug("sendResult asr_startRecording result = $result")
                    if (streamType) {
                        this@WebFragment.runScript(result)
                    } else {
                        if (it.isFinish) {
                            this@WebFragment.runScript(result)
                        }
                    }
                }, null, answers, services, "", null, false, duration, 1)
            }
        }
    }

    override fun sendPayload(params: String) {
        // Payment needs parent confirmation first. The page's payload goes to the wechat route as
        // a pay request, and paySuccess runs when that route reports back.
        ParentConfirmDialog().setNotFloat().show(childFragmentManager){
            if(it) {
                activity?.startRouteActivityForResult(
                    "wechat",
                    "type" to "pay",
                    "json" to params,
                    callback = {
                        runScript("paySuccess()")
                    }
                )
            }
        }

    }

    override fun playAudio(params: String) {
        // Playing the welldone clip marks the host activity's result as RESULT_OK.
        if (params.endsWith("/source/welldone.mp3")) {
            activity?.setResult(Activity.RESULT_OK)
        }
        Logger.info("appAudioPlay")
        // Progress values are sent through appPlayingAudioCallback and completion through
        // appAudioPlayCallback. The trailing lambda forwards the value it receives as the first
        // argument of appStartPlayAudioCallback.
        AudioPlayer2.getInstance().playWithProgress(params, progress = {
            runScript("appPlayingAudioCallback(\"${params}\",$it)")
        }, complete = {
            Logger.info("appAudioPlay Finish:$params")
            runScript("appAudioPlayCallback(\"${params}\")")
        }) {
            Logger.info("appAudioPlay: $params   $it")
            runScript("appStartPlayAudioCallback(\"$it\",\"${params}\")")
        }
    }

    override fun openVideoPage(url: String) {
        // Waits until the fragment is started. It opens the video only when the host is an
        // X5WebActivity, and does nothing under any other host.
        lifecycleScope.launchWhenStarted {
            requireContext().prepareOpenPage()
            val webActivity = activity as? X5WebActivity
            webActivity?.openVideo(url)
        }
    }

    override fun closePage() {
        activity?.finish()
    }

    override fun onPageError(title: CharSequence?) {
        callback?.setTitleText(title?.toString())
    }

    override fun goBack() {
        val data = Intent()
        // Returns result code 18007 with pageId in the extras, so the caller can tell which page
        // closed.
        data.putExtra("", pageId)
        activity?.setResult(18007, data)
        activity?.finish()
    }

    override fun reload(url: String) {
        // Shows the loader and reloads the current page. The url argument does not affect what is
        // loaded.
        callback?.showLoading()
        webView.reload()
    }

    override fun stopLoading() {
        context?.sendGlobalBroadcast("")
    }

    override fun openWechat(message: String) {
        val clipboardManager =
            context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // Copies the message to the clipboard before opening WeChat through the static route, so
        // the user can paste it there.
        clipboardManager?.text = message
        DrataviaRoute.instance.excuteStaticRouteFun("wechat/application", "openWXApp")
    }

    override fun onHideBackButton() {
        callback?.hideBackButton()
    }

    override fun onShowBackButton() {
        callback?.showBackButton()
    }

    override fun sendCid() {
        // Sends pageId back to the page as a quoted string argument of getCidResult.
        runScript("getCidResult(\"$pageId\")")
    }

    override fun openNewWebviewPage(data: String) {
        val json = JSONObject(data)
        // Orientation 0 follows the current activity, 1 forces portrait, 2 forces landscape, and
        // any other value means portrait. Example: 2 gives isPortrait false, so true is passed as
        // the second argument.
        val isPortrait = when (json.optInt("orientation", 0)) {
            0 -> activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            1 -> true
            2 -> false
            else -> true
        }
        val pageUrl = json.optString("url")
        if (pageUrl.isNullOrEmpty()) {
            toast("暂时无法打开")
            return
        }
        context?.openWebActivity(pageUrl, !isPortrait)
    }

    override fun weChatShare(data: String) {
        // Needs write permission. shareType 0 shares a page or link through the wechat route,
        // shareType 1 shares a single image, and other values do nothing.
        activity?.checkWritePermission {
            val json = data.parseJsonObject()
            val shareType = json.getInt("shareType", 0)
            val session = json.getInt("session", 0)
            when (shareType) {
                0 -> {
                    // Fills imageUrl on the parsed object from imageUrl, falling back to imgUrl.
                    json.addProperty("imageUrl", json.getString("imageUrl", json.getString("imgUrl")))
                    activity?.startRouteActivityForResult(
                        "wechat",
                        "type" to "share",
                        "json" to data,
                        callback = {
                            runScript("wxShareSuccess()")
                        }
                    )
                }
                1 -> {
                    // Builds a fresh payload containing only session, shareType 1 and the image
                    // URL. An empty URL shows a toast and stops.
                    val imageUrl = json.optString("imageUrl") ?: json.getString("imgUrl")
                    if (imageUrl.isEmpty()) {
                        toast("图片路径不存在")
                        return@checkWritePermission
                    }
                    activity?.startRouteActivityForResult(
                        "wechat",
                        "type" to "share",
                        "json" to JsonObject().put(
                            "session" to session,
                            "shareType" to 1,
                            "imageUrl" to imageUrl
                        ).toString(),
                        callback = {
                            runScript("wxShareSuccess()")
                        }
                    )
                }
                else -> {}
            }
        }
    }

    // 下载图片到本地缓存文件
    suspend fun downloadImage(imageUrl: String): Boolean {
        // Copies the remote stream into the local file given by shareImageFile on the IO
        // dispatcher. It returns false on any exception instead of throwing.
        return withContext(Dispatchers.IO) {
            try {
                java.net.URL(imageUrl).openStream().use { input ->
                    imageUrl.shareImageFile().outputStream().use { output -> input.copyTo(output) }
                }
                true
            } catch (e: Exception) {
                false
            }
        }
    }

    override fun saveImageToAlbum(data: String) {
        activity?.checkWritePermission {
            val json = JSONObject(data)
            // Reads imageUrl, falling back to imgUrl. An empty result stops with a toast.
            val imageUrl = json.optString("imageUrl", json.optString("imgUrl"))
            if (imageUrl.isNullOrEmpty()) {
                toast("")
                return@checkWritePermission
            }
            val file = imageUrl.shareImageFile()
            // An image already downloaded to the share file is only registered with the gallery,
            // with no second download.
            if (file.exists()) {
                context?.notifyGallery(file) {
                    toast("图片已保存至相册")
                }
                return@checkWritePermission
            }
            // Downloads under a loading dialog. The gallery is notified only when downloadImage
            // returns true, and a failure shows no message.
            activity?.showTaotaoLoading("正在保存图片...", {
                if (downloadImage(imageUrl)) {
                    context?.notifyGallery(file) {
                        toast("图片已保存至相册")
                    }
                }
            })
        }
    }

    override fun stopAudio(url: String) {
        AudioPlayer2.getInstance().stop()
        // Stops and releases the picbook player before removing it, so the same URL can be played
        // again with a fresh player.
        audioPlayers[url]?.stop()
        audioPlayers[url]?.release()
        audioPlayers.remove(url)
    }

    override fun openCourseWhenPermitted(url: String, replay: Boolean, suggest: Boolean) {
        // Permissions are checked in order: write, then all, then camera only when
        // BasicState.openCamera is set. The course opens only after every required check passes.
        activity?.checkWritePermission {
            requireActivity().checkAllPermission {
                if(BasicState.openCamera){
                    this@WebFragment.checkCameraPermission {
                        openCourseWithSuggestion(url, replay, suggest)
                    }
                }else{
                    openCourseWithSuggestion(url, replay, suggest)
                }
            }
        }
    }

    override fun setStatusBarColor(color: String) {
        // Only applies on Lollipop and later. Color.parseColor throws on an unparseable string,
        // and that is caught, so the status bar stays unchanged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window = activity?.window
                window?.statusBarColor = Color.parseColor(color)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onPageTitle(tag: String?) {
        callback?.setTitleText(tag)
    }

    /**
     * True when the WebView exposes the X5 extension, which is the same check initView uses before
     * setting video parameters.
     */
    override fun isX5Core(): Boolean = webView.x5WebViewExtension != null

    override fun onPageProgress(progress: Int) {
        // Progress below 100 leaves the loader visible.
        if (progress >= 100) callback?.hideLoading()
    }

    override fun loginByPhone(phone: String, code: String, country: String, source: String) {
        launch {
            try {
                // Code 200 stores the token and id in AppSession before telling the page. Any
                // other code goes to loginError with the code and message, and an exception is
                // reported as code -1.
                val result = AppSettings.api.loginByPhone(phone, code, country, source)
                if (result.code == 200) {
                    AppSession.setToken(result.token)
                    AppSession.setDrataviaId(result.putaoid.toString())
                    runScript("loginSuccess()")
                } else {
                    runScript("loginError(${result.code},\"${result.msg}\")")
                }
            } catch (e: Throwable) {
                runScript("loginError(-1,\"${e.chinese("")}\")")
            }
        }
    }

    override fun handleRequest(jsonObject: JSONObject) {
        // target is a fully qualified activity class name. An empty target does nothing, and a
        // name that cannot be found makes Class.forName throw ClassNotFoundException out of this
        // method.
        val target = jsonObject.optString("target")
        if (target.isNotEmpty()) {
            val extras = ArrayList<Pair<String, Any?>>()

            // Each key of the optional extra object becomes an intent argument with its raw value.
            val map = jsonObject.optJSONObject("extra")
            if (map != null) {
                val keySet = map.keys()
                while (keySet.hasNext()) {
                    val key = keySet.next()
                    extras.add(Pair(key, map.opt(key)))
                }
            }
            val intent = Intent(context, Class.forName(target))
            intent.setArgs(*extras.toTypedArray())
            startActivity(intent)
        }
    }

    override fun downloadCourseVideo(params: String) {
        // No download starts while a cocos process is running. Otherwise the cellular-data warning
        // is allowed to appear.
        if (activity?.hasCocosProcess() == true) { return }
        checkNetworkAndDownload(params, true)
    }

    override fun keepScreenOn(body: Boolean) {
        activity?.window?.setKeepScreenOn(body)
    }

    override fun navigateToNativePage(pageType: String) {
        val intent = Intent()
        when (pageType) {
            "myCourse" -> {
                intent.setClass(requireContext(), MainActivity::class.java)
                intent.putExtra("where", "to_course")
                // Uses the user's current course level, or -1 when there is no user or position.
                val level = AppSession.getUser()?.course_position?.level ?: -1
                intent.putExtra("level", level)
            }
            "home" -> {
                intent.setClass(requireContext(), MainActivity::class.java)
                intent.putExtra("where", "to_home")
            }
            else -> {}
        }
        // The host activity is finished after the native page starts, so this page is not left
        // behind it.
        startActivity(intent)
        activity?.finish()
    }

    override fun jumpView(jsonObject: JSONObject) {
        val intent = Intent()
        when (jsonObject.optString("toPage")) {
            "myCourse" -> {
                intent.setClass(requireContext(), MainActivity::class.java)
                intent.putExtra("where", "to_course")
                val level = AppSession.getUser()?.course_position?.level ?: -1
                // Unlike navigateToNativePage, the request may override the level, and the user's
                // level is used only as the default.
                intent.putExtra("level", jsonObject.optInt("level", level))
            }
            "home" -> {
                intent.setClass(requireContext(), MainActivity::class.java)
                intent.putExtra("where", "to_home")
            }
            else -> {}
        }
        startActivity(intent)
        activity?.finish()
    }

    override fun gotoCourseDetail(params: String) {
        // The fallback is null, so a missing key skips the route instead of opening it with an
        // empty cid.
        val data = JSONObject(params).optString("", null)
        if (data != null) {
            activity?.startRouteActivity(
                "step/step",
                "cid" to data
            )
        }
    }

    override fun onLoadingCompleted() {
        callback?.hideLoading()
    }

    private fun checkNetworkAndDownload(params: String, suggest: Boolean) {
        // An empty network type counts as offline.
        if (AppSession.getNetworkType().isEmpty()) {
            activity?.showTaotaoDialog("网络已中断，请连接网络后再试")
            return
        }
        // On any network other than wifi, the first call asks before downloading. Choosing
        // continue calls this again with suggest false, which passes this check and goes straight
        // to the download dialog.
        if (AppSession.getNetworkType() != "wifi" && suggest) {
            context?.sendMTAEvent("wwan_show")
            activity?.showNormalDialog(
                "当前为数据网络，下载需使用流量，目前已暂停下载，是否继续？",
                "", "", "",
                {
                    context?.sendMTAEvent("wwan_cancel")
                }
            ) {
                context?.sendMTAEvent("wwan_continue_dwonload")
                checkNetworkAndDownload(params, false)
            }
            return
        }
        val data = JsonHelper(params).getString("")
        context?.sendMTAEvent("course_download_show")
        if (data != null) {
            // The download dialog can start the course right away through its confirm button, with
            // replay and suggest both false. On success it tells the page with status '1'.
            DialogStepDownloading()
                .setConfirmCallback {
                    context?.sendMTAEvent("course_download_run_course")
                    openCourseWhenPermitted(params, false, false)
                }
                .setSuccessCallback {
                    runScript("sendVideoDownloadStatus('1')")
                }
                .setCancelCallback {
                    context?.sendMTAEvent("course_download_cancel")
                }
                .withData(data)
                .showInManager(childFragmentManager)
        }
    }

    private fun openCourseRoom(lesson: LessonSource, courseUrl: String, closedInvokeJS: String, onlyCalledCourseFinished: Boolean) {
        // A running cocos process blocks the launch and only writes an error to the log.
        if (activity?.hasCocosProcess() == true) {
            "正在清理内存，请稍后再试...".writeErrorToLog(javaClass.simpleName)
            return
        }
        // Stored for onActivityResult, which runs after CourseActivity returns under request code
        // 999.
        pendingUrl = closedInvokeJS
        isReplay = onlyCalledCourseFinished
        // CourseActivity starts only once the loading dialog is shown, with 20000 passed as its
        // delay. The dialog stays open until the in-cocos broadcast or onStart closes it.
        loadingDialog = activity?.showTaotaoLoading("", delay = 20000L, onShown = {
            val intent = Intent(context, CourseActivity::class.java)
            intent.putExtra("course", AppSession.getGson().toJson(lesson))
            intent.putExtra("testIndex", AppSession.getMode())
            intent.putExtra("course_url", courseUrl)
            startActivityForResult(intent, 999)
        })
    }

    private fun handleCourseClosed(closedInvokeJS: String, skip: Boolean) {
        // An empty script is never run. skip comes from the result-code logic in onActivityResult.
        if (closedInvokeJS.isNotEmpty() && !skip) {
            runScript(closedInvokeJS)
        }
    }

    private fun openCourse(params: String, replay: Boolean) {
        // For a replay, params is the course URL itself. Otherwise it is JSON carrying courseUrl,
        // closedInvokeJS and the finished-only flag.
        var courseUrl = params
        var closedInvokeJS = ""
        var onlyCalledCourseFinished = false
        if (!replay) {
            val json = JSONObject(params)
            courseUrl = json.optString("courseUrl", "")
            closedInvokeJS = json.optString("closedInvokeJS", "")
            onlyCalledCourseFinished = json.optBoolean("onlyCalledCourseFininshed")
        }
        activity?.showTaotaoLoading("", {
            try {
                val body = NetworkHelper.fetchBody(courseUrl)
                if (body.isNotEmpty()) {
                    val lessonResult = AppSession.getGson().fromJson(body, LessonLesson::class.java)
                    // Code 466 means the server refused the lesson. Its message is shown as a
                    // toast or a popup depending on msgType, and the launch stops.
                    if (lessonResult.code == 466) {
                        when (lessonResult.msgType) {
                            "toast" -> {
                                val msg = lessonResult.msg
                                if (msg != null) {
                                    context?.toast(msg)
                                }
                            }
                            "popup" -> {
                                activity?.showNormalDialog(lessonResult.msg ?: "", "")
                            }
                        }
                        return@showTaotaoLoading
                    }
                    if (lessonResult.lesson?.resourceUrl.isNullOrEmpty()) {
                        activity?.showTaotaoDialog("学习内容资源不存在!")
                        return@showTaotaoLoading
                    }
                    // Any courseware type other than cocos opens in RoomActivity. With the
                    // finished-only flag, the closing script runs from the result callback.
                    // Without it, the script runs from onReturn.
                    if (lessonResult.lesson?.coursewareType != "cocos") {
                        startForResult<RoomActivity>(
                            Pair("course", AppSession.getGson().toJson(lessonResult.lesson)),
                            Pair("replay", replay)
                        ) { _ ->
                            if (closedInvokeJS.isNotEmpty() && onlyCalledCourseFinished) {
                                runScript(closedInvokeJS)
                            }
                        }.onReturn {
                            if (closedInvokeJS.isNotEmpty() && !onlyCalledCourseFinished) {
                                runScript(closedInvokeJS)
                            }
                        }
                        return@showTaotaoLoading
                    }
                    // A second value from getMemoryInfo between 1 and 599 inclusive first shows a
                    // close-other-apps dialog, and the room opens only after the user confirms.
                    val memoryUsage = PerformanceMonitor.getMemoryInfo().second.toFloat()
                    if (memoryUsage >= 1.0F && memoryUsage <= 599.0F) {
                        activity?.showNormalDialog(getString(R.string.msg_close_other), "", "") {
                            openCourseRoom(lessonResult.lesson!!, courseUrl, closedInvokeJS, onlyCalledCourseFinished)
                        }
                        return@showTaotaoLoading
                    }
                    openCourseRoom(lessonResult.lesson!!, courseUrl, closedInvokeJS, onlyCalledCourseFinished)
                } else {
                    // An empty response body means no replay data was found.
                    toast("没有找到该学习内容的回放数据")
                }
            } catch (e: Throwable) {
                e.chinese().pError()
            }
        })
    }

    private fun openCourseWithSuggestion(params: String, replay: Boolean, suggest: Boolean) {
        val activity = activity
        // A running cocos process blocks new courses but still allows replays.
        if (activity != null && activity.hasCocosProcess() && !replay) {
            return
        }
        if (suggest && !replay) {
            // Only first-time openings with the suggest flag get here. They report the download
            // and check its progress. Progress below 0.5 shows an advice dialog instead of opening
            // the course.
            val taskId = JSONObject(params).optString("", pageId)
            viewModel.launchDownloadReport(taskId)
            if (DownloadManager.getInstance().getProgress(taskId).first.toFloat() < 0.5f) {
                context?.sendMTAEvent("suggestion_dwonload_show")
                DrataviaDialog.Builder<Unit>(R.layout.dialog_step_advice_download)
                    .setInitView { _, drataviaDialog ->
                        (drataviaDialog as Fragment).stepAdviceToCourse.setOnClickListener {
                            context?.sendMTAEvent("suggestion_run_course")
                            drataviaDialog.dismiss()
                            // Choosing to start now comes back through the permission chain with
                            // suggest false, so the advice dialog is not shown again.
                            openCourseWhenPermitted(params, replay, false)
                        }
                        (drataviaDialog as Fragment).stepAdviceToDownload.setOnClickListener {
                            context?.sendMTAEvent("suggestion_course_download")
                            drataviaDialog.dismiss()
                            // Choosing to download goes through the network check with its
                            // cellular warning turned on.
                            checkNetworkAndDownload(params, true)
                        }
                    }
                    .show(childFragmentManager)
                return
            }
        }
        openCourse(params, replay)
    }

    override fun scrollToTop() {
        webView?.scrollTo(0, 0)
    }

    override fun hideKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(webView?.windowToken, 0)
    }

    override fun removeLoadingView() {
        val loadingActivity= activity as? X5WebActivity
        if(loadingActivity!=null){
            val fragmentManager = loadingActivity.supportFragmentManager
            // Removes the loading fragment tagged "step/load" from an X5WebActivity host. Allowing
            // state loss lets this work even after the host has saved its state.
            fragmentManager.findFragmentByTag("step/load")?.let {
                fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }

    override fun callScript(params: String) {
        ParentConfirmDialog().setNotFloat().show(childFragmentManager){
            if(it) {
                activity?.startRouteActivityForResult(
                    "wechat",
                    "type" to "hw_pay",
                    "json" to params,
                    callback = { result ->
                        val scriptCode = result.getStringExtra("jsCode")!!
                        runScript(scriptCode)
                    }
                )
            }
        }

    }

    override fun onLoadingStart() {
        callback?.showLoading()
    }

    override fun onLoadingEnd() {
        callback?.hideLoading()
    }

    override fun resumeMedia() {
        // Marks the host activity's result as RESULT_OK without finishing it.
        activity?.setResult(Activity.RESULT_OK)
    }

    fun isLocalPage(): Boolean {
        val currentUrl = webView?.url
        // Only an http or https address counts as remote. A null URL or any other scheme, such as
        // a bundled file page, counts as local.
        if (currentUrl != null && currentUrl.startsWith("http")) {
            return false
        }
        return true
    }

}
