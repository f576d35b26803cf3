/*
 * Declares the operations a web-page bridge implementation must supply, with one method per
 * action, taking string, JSON or primitive arguments. No implementation appears here. Only
 * getWxSessionId and getUigsTime declare JSONException, and only handleRequest declares
 * ClassNotFoundException; these @Throws markers only affect Java callers.
 */
package com.dratavia.abc.web

import org.json.JSONException
import org.json.JSONObject

interface JsBridge {
    fun callScript(script: String)

    fun runScript(script: String)

    fun openNewWebviewPage(data: String)

    fun jumpView(json: JSONObject)

    @Throws(JSONException::class)
    fun getWxSessionId(): String?

    @Throws(ClassNotFoundException::class)
    fun handleRequest(request: JSONObject)

    /**
     * The nullable return lets an implementation report no font paths at all, distinct from an
     * empty list.
     */
    fun getFontPaths(): List<String>?

    fun goBack()

    @Throws(JSONException::class)
    fun getUigsTime(): String?

    fun resumeAudio(url: String)

    fun isX5Core(): Boolean

    fun keepScreenOn(on: Boolean)

    fun loginByPhone(phone: String, code: String, country: String, source: String)

    fun downloadCourseVideo(params: String)

    fun resumeMedia()

    fun sendCid()

    fun onLoadingCompleted()

    fun saveImageToAlbum(data: String)

    fun onLoadingStart()

    fun removeLoadingView()

    fun sendPayload(payload: String)

    fun scrollToTop()

    fun stopLoading()

    fun uploadPendingAnswer(score: Float)

    fun gotoCourseDetail(params: String)

    fun stopAudio(url: String)

    fun setStatusBarColor(color: String)

    fun onLoadingEnd()

    fun onHideBackButton()

    fun openWechat(message: String)

    fun onPageProgress(progress: Int)

    fun pauseAudio(url: String)

    fun onShowBackButton()

    fun reload(url: String)

    fun startAsrRecording(params: String)

    /**
     * The two flags are independent booleans, so callers pass all four combinations explicitly.
     */
    fun openCourseWhenPermitted(params: String, replay: Boolean, suggest: Boolean)

    fun navigateToNativePage(pageType: String)

    fun onPageTitle(title: String?)

    fun pickUpGift(params: String)

    fun onPageError(description: CharSequence?)

    fun weChatShare(data: String)

    fun appLogin()

    fun hideKeyboard()

    fun openVideoPage(url: String)

    fun playPicbookAudio(url: String)

    fun playAudio(url: String)

    fun closePage()
}
