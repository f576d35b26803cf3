package com.dratavia.abc.web

import org.json.JSONException
import org.json.JSONObject

interface JsBridge {
    fun callScript(script: String)

    fun runScript(script: String)

    fun onEvent(event: String)

    fun postMessage(message: JSONObject)

    @Throws(JSONException::class)
    fun getUserAgent(): String?

    @Throws(ClassNotFoundException::class)
    fun handleRequest(request: JSONObject)

    /**
     * May return null rather than an empty list.
     */
    fun getHistory(): List<String>?

    fun goBack()

    @Throws(JSONException::class)
    fun getCid(): String?

    fun navigate(url: String)

    fun isReady(): Boolean

    fun setEnabled(enabled: Boolean)

    fun reportEvent(category: String, action: String, label: String, value: String)

    fun setBackground(color: String)

    fun resumeMedia()

    fun clearCache()

    fun closeWindow()

    fun setHeader(header: String)

    fun clearHistory()

    fun getPageInfo()

    fun sendPayload(payload: String)

    fun scrollToTop()

    fun stopLoading()

    fun setZoom(zoom: Float)

    fun setTag(tag: String)

    fun setCookie(cookie: String)

    fun setHost(host: String)

    fun pauseMedia()

    fun refresh()

    fun setCallback(callback: String)

    fun setMode(mode: Int)

    fun logEvent(event: String)

    fun dismissDialog()

    fun openUrl(url: String)

    fun setAlias(alias: String)

    /**
     * The meaning of first and second depends on each implementation.
     */
    fun setFlags(flag: String, first: Boolean, second: Boolean)

    fun setScheme(scheme: String)

    fun setReferrer(referrer: String?)

    fun setShareText(text: String)

    fun setTitle(title: CharSequence?)

    fun showDialog(message: String)

    fun showKeyboard()

    fun hideKeyboard()

    fun openPage(url: String)

    fun showToast(message: String)

    fun playVideo(url: String)

    fun closePage()
}
