/*
 * Builds a WebView on the application context, configures its settings and clients once at
 * construction, and forwards page events to a weakly held JsBridge. Callers place it with
 * attachTo, which fills the parent and loads the URL, drive resume and pause from their lifecycle,
 * and finish with release, which blanks, detaches and destroys it, after which it cannot be used.
 * currentUrl is written by attachTo and overwritten by the error handlers with the view's own URL.
 * Every bridge notification goes through callbackRef, so an empty or collected reference drops the
 * event.
 */
package com.dratavia.abc.view

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dratavia.abc.web.JsBridge
import com.dratavia.module.basic.application.BaseApplication
import java.lang.ref.WeakReference

/**
 * Webview初始化工具
 *
 */
class DrataviaWebView(useHard: Boolean) : WebView(BaseApplication.context.applicationContext) {

    /**
     * 缓存事件回调对象的弱引用
     */
    private var callbackRef: WeakReference<JsBridge>? = null
    /**
     * 缓存当前地址
     */
    private var currentUrl: String

    /**
     * settings only installs clients that read currentUrl later, so assigning it after that call
     * still precedes any callback.
     */
    init {
        overScrollMode = WebView.OVER_SCROLL_NEVER
        settings(useHard)

        currentUrl = ""
    }

    /**
     * Replaces any earlier layout params with MATCH_PARENT on both axes before adding; addView
     * throws if the view still has another parent, so release or detach it first. An empty url
     * attaches without loading anything.
     */
    fun attachTo(viewGroup: ViewGroup, url: String) {
        currentUrl = url
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams = params
        viewGroup.addView(this)

        if (!currentUrl.isNullOrEmpty()) {
            loadUrl(currentUrl)
        }
    }

    fun release() {
        // Loading an empty HTML document replaces the current page before the view is detached and
        // destroyed.
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        (parent as? ViewGroup)?.let {
            it.removeView(this@DrataviaWebView)
        }
        this@DrataviaWebView.destroy()
    }

    fun resume() {
        onResume()
        // WebView timers are process-wide, so pausing one DrataviaWebView pauses JavaScript timers in
        // every WebView.
        resumeTimers()
    }

    fun pause() {
        onPause()
        pauseTimers()
    }

    /**
     * 设置Webview
     */
    private fun settings(useHard: Boolean) {
        // webview基环境配置
        val settings = settings
        settings.javaScriptEnabled = true // 启用JavaScript

        // 缩放及缓存
        settings.setSupportZoom(true)
        settings.builtInZoomControls = false
        settings.savePassword = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        // 硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && useHard) {
            // A hardware layer is used only when useHard is set and the device runs KitKat or
            // later; useHard true on an older device still falls back to software.
            setLayerType(View.LAYER_TYPE_HARDWARE, null) // 使用硬件加速
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null) // 关闭硬件加速
        }

        // 5.0以上允许混合内容中的图片、媒体等被动内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // 开启安全浏览
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = true
        }

        // 基础设置
        settings.textZoom = 100
        settings.databaseEnabled = true
        settings.setAppCacheEnabled(true)
        settings.loadsImagesAutomatically = true
        settings.setSupportMultipleWindows(false)
        settings.blockNetworkImage = false // 显示图片
        settings.allowFileAccess = true // 支持文件访问
        // File URLs can be loaded, but scripts in such pages cannot read other files or
        // cross-origin content.
        settings.allowFileAccessFromFileURLs = false // 不允许通过file访问其他资源
        settings.allowUniversalAccessFromFileURLs = false
        settings.setMediaPlaybackRequiresUserGesture(false) // 自动播放
        settings.setJavaScriptCanOpenWindowsAutomatically(true) // 支持通过js打开新窗口

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        } else {
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }

        settings.loadWithOverviewMode = true // 缩放至屏幕的大小
        settings.useWideViewPort = true // 支持viewport
        settings.domStorageEnabled = true
        settings.setNeedInitialFocus(true) // 当 WebView 调用requestFocus 时为webview设置节点
        settings.defaultTextEncodingName = "utf-8" // 设置编码格式
        settings.defaultFontSize = 12
        settings.defaultFixedFontSize = 12
        settings.minimumFontSize = 4
        settings.setGeolocationEnabled(false)

        // += keeps the platform's default user agent and appends a fixed suffix that servers can
        // match.
        settings.userAgentString += " AndroidBrowser/11.6.4.950 KidLearning_InApp_Android"

        // 事件回调设置
        webViewClient = object : WebViewClient() {
            /**
             * SSL证书错误时取消加载
             */
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Cancel stops the load on any certificate error; the bridge gets no onPageError
                // from this handler.
                handler?.cancel()
            }

            /**
             * 网页开始加载
             */
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                callbackRef?.get()?.scrollToTop()
            }

            /**
             * 网页加载完成
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                callbackRef?.get()?.hideKeyboard()
            }

            /**
             * 加载过程出错
             */
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // 6.0及以上由另一个重载处理
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return
                }

                // Stores the URL the view actually shows, which after navigation can differ from
                // the one given to attachTo; a null view or URL gives the empty string.
                currentUrl = view?.url ?: ""

                // 设置网页报错
                callbackRef?.get()?.onPageError(description)
            }

            /**
             * 加载过程出错
             */
            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // From M on, this callback fires for failed subresources too. Those are ignored
                // unless the request URL equals the WebView's url property, so a failed image is
                // dropped; a null request counts as a subresource with a null URL, which passes
                // only while the view's url is also null.
                val isMainFrame = request?.isForMainFrame ?: false
                if (!isMainFrame) {
                    val declareUrl = request?.url?.toString()
                    if (declareUrl != url) {
                        return
                    }
                }

                currentUrl = view?.url ?: ""

                // 设置网页报错
                callbackRef?.get()?.onPageError(error?.description)
            }

            // tel: links go to another app through ACTION_VIEW; NEW_TASK is required because the
            // view's context is the application context, not an Activity. Every other URL is
            // loaded into this same view and true is returned, so navigation stays inside this
            // WebView.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                if (null == url) {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    return true
                }
                return if (url!!.startsWith("tel:")) {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    true
                } else {
                    loadUrl(request?.url?.toString());
                    true
                }
            }

            // Counterpart used before N, routing tel: links outside and loading everything else in
            // place.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return if (url == null || url.startsWith("tel:")) {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    true
                } else {
                    loadUrl(url)
                    true
                }
            }
        }

        webChromeClient = object : WebChromeClient() {
            /**
             * （网页加载完成），修改标题
             */
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                callbackRef?.get()?.onPageTitle(title)
            }

            /**
             * 进度条改变
             */
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Progress from 0 to 100 is forwarded unfiltered, so repeated values can reach the
                // bridge.
                callbackRef?.get()?.onPageProgress(newProgress)
            }
        }
    }
}
