/*
 * Exposes native actions to a WebView page: each @JavascriptInterface method is called from page
 * script, and most hop onto the main thread through the shared handler before delegating to the
 * JsBridge host, so posted work runs in call order. Replies go back the other way as JavaScript
 * calls built by string interpolation and passed to runScript, such as sendClientResult,
 * sendAppVersion or getGrapesUrlResult. A few methods answer synchronously instead:
 * getAppHasWeixin and getIsHuaweiPay return integers directly, and log only prints. A null host
 * turns each delegated call into a no-op through safe calls.
 */
package com.dratavia.abc.web

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.orhanobut.logger.Logger
import com.dratavia.core.AppSession
import com.dratavia.core.NetSecret
import com.dratavia.abc.audio.AudioPlayer2
import com.dratavia.abc.extensions.print
import com.dratavia.abc.extensions.toast
import com.dratavia.libdownload.DownloadManager
import com.dratavia.module.basic.route.DrataviaRoute
import org.json.JSONException
import org.json.JSONObject

class AndroidInterface(val activity: JsBridge?) {
    /**
     * Bound to the main looper because bridge methods are invoked on a WebView background thread;
     * the methods below post their host calls here so UI work runs on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())

    @android.webkit.JavascriptInterface
    fun pingbackASRInfo(score:Float){
        // The score is logged on the calling thread before the post; the host then receives the
        // raw value in uploadPendingAnswer.
        Logger.i("pingbackASRInfo:$score")
        handler.post {
            val uigsTime = activity?.getUigsTime()
            val sessionId = activity?.getWxSessionId()
            JSONObject().put("wx_sesson_id", sessionId).put("uigs_t", uigsTime)
            activity?.uploadPendingAnswer(score)
        }
    }

    @android.webkit.JavascriptInterface
    fun playVideo(url:String){
        handler.post {
            activity?.openVideoPage(url)
        }
    }

    @android.webkit.JavascriptInterface
    fun closeH5FromApp(){
        handler.post {
            activity?.closePage()
        }
    }

    @android.webkit.JavascriptInterface
    fun log() {
        // Only prints to stdout; nothing is posted and the host is never touched.
        println("-===================被调用啦=================-")
    }

    @android.webkit.JavascriptInterface
    fun appLoadingStart() {
        handler.post {
            activity?.onLoadingStart()
        }
    }

    @android.webkit.JavascriptInterface
    fun appLoadingEnd() {

        handler.post {
            activity?.onLoadingEnd()
        }
    }

    @android.webkit.JavascriptInterface
    fun getAppHasWeixin():Int {
        // The Boolean is converted to 1 or 0 below, so the page receives a plain number.
        var wechat = DrataviaRoute.instance.getWechatInstall()


        //app是否安装微信
        return if(wechat) 1 else 0
    }

    @android.webkit.JavascriptInterface
    fun bookingSuccess(){
        handler.post {
            activity?.resumeMedia()
        }
    }

    @android.webkit.JavascriptInterface
    fun getCidFromApp(){
        Logger.i("getCidFromApp")
        handler.post {
            activity?.sendCid()
        }
    }
    @android.webkit.JavascriptInterface
    fun hwPay(params:String){
        handler.post {
            activity?.callScript(params)
        }
    }
    @android.webkit.JavascriptInterface
    fun openNewWebviewPage(data:String){
        handler.post {
            activity?.openNewWebviewPage(data)
        }
    }
    @android.webkit.JavascriptInterface
    fun saveImageToPhotosAlbum(data:String){
        handler.post {
            activity?.saveImageToAlbum(data)
        }
    }

    @android.webkit.JavascriptInterface
    fun getUserInfo(){
        handler.post {
            // With no logged-in user the let yields null and the template prints it, so the page
            // gets sendClientResult(null); otherwise the user's Gson JSON is inlined as an object
            // literal.
            activity?.runScript("sendClientResult(${AppSession.getUser()?.let { AppSession.getGson().toJson(it) }})")

        }
    }
    @android.webkit.JavascriptInterface
    fun getAppVersion(){
        handler.post {
            // The version is a fixed literal, the same one sendGrapes reports as appVersion.
            activity?.runScript("sendAppVersion('3.4.4')")
        }
    }
    @android.webkit.JavascriptInterface
    fun toLogin(phone:String,code:String,country:String,source:String){
        handler.post {
            // An empty source falls back to the session channel, so the page may pass "" to mean
            // the default.
            activity?.loginByPhone(phone,code, country, if (source.isEmpty()) AppSession.getChannel() else source)
        }
    }
    @android.webkit.JavascriptInterface
    fun appLogin(){
        handler.post {
            activity?.appLogin()
        }
    }
    @android.webkit.JavascriptInterface
    fun pickUp(params:String){
        handler.post {
            activity?.pickUpGift(params)
        }
    }
    //跳转课程详情
    @android.webkit.JavascriptInterface
    fun gotoCourseDetail(params:String){
        handler.post {
            activity?.gotoCourseDetail(params)
        }
    }

    @android.webkit.JavascriptInterface
    fun downloadCourseVideo(params:String){
        handler.post {
            activity?.downloadCourseVideo(params)
        }
    }
    @android.webkit.JavascriptInterface
    fun getVideoDownloadStatus(cid:String){
        handler.post {
            // Only a progress of exactly 1 counts as downloaded: 0.99 gives status 0, 1.0 gives 1,
            // and the status is sent quoted, as a string.
            val float = DownloadManager.getInstance().getProgress(cid).first.toFloat()
            val status = if(float == 1f) 1 else 0
            activity?.runScript("sendVideoDownloadStatus('${status}')")
        }
    }
    @android.webkit.JavascriptInterface
    fun getFontPaths(){
        handler.post {
            // A null host or null font paths both produce sendFontPaths(null).
            activity?.runScript("sendFontPaths(${activity?.getFontPaths()?.let { AppSession.getGson().toJson(it) }})")
        }
    }

    @android.webkit.JavascriptInterface
    fun setKeepScreenOn(type:String){
        handler.post {
            // Any value other than "0" enables keep-screen-on, so "1", "true" and even "" all turn
            // it on.
            activity?.keepScreenOn(type != "0")
        }
    }

    @JavascriptInterface
    fun navigationToNativePage(pageType: String) {
        handler.post {
            Logger.d("navigationToNativePage")
            activity?.navigateToNativePage(pageType)

        }
    }

    @JavascriptInterface
    fun navigationToNativePage2(json: String) {
        handler.post {
            // Catching Throwable means both malformed JSON and failures inside handleRequest end
            // in a parameter-error toast rather than an exception on the main thread.
            try {
                json.print("devuser Web:")
                activity?.handleRequest(JSONObject(json))
            }catch (e:Throwable){
                "参数异常".toast()
            }
        }
    }

    @JavascriptInterface
    fun removeLoadingView(){

        handler.post {
            activity?.removeLoadingView()
        }
    }

    @JavascriptInterface
    fun loadingCompleted(){
        handler.post {
            activity?.onLoadingCompleted()
        }
    }

    @JavascriptInterface
    fun setBackgroundColor(color:String) {
        handler.post {
            activity?.setStatusBarColor(color)
        }
    }

    @Throws(JSONException::class)
    @android.webkit.JavascriptInterface
    fun sendGrapes(params:String){
        Logger.i(params)
        // Parsing and enrichment run on the calling bridge thread, not the handler, so a malformed
        // params string throws JSONException before anything is posted; each put below replaces
        // any same-named key the page sent.
        val json = JSONObject(params)
        json.put("putaoid",AppSession.getDrataviaId())
        val ts = System.currentTimeMillis()/1000
        json.put("ts",ts)
        json.put("uuid",AppSession.getDeviceId())
        json.put("appVersion","3.4.4")
        json.put("token",AppSession.getActiveToken())
        // The sign input joins device id, Dratavia id and the same seconds timestamp stored as ts,
        // so the two fields stay consistent.
        json.put("sign",NetSecret.stringFromJNI(AppSession.getDeviceId()+AppSession.getDrataviaId()+ts))
        json.put("from",AppSession.getDeviceType())
        json.put("systemMemory",AppSession.getUserType())
        json.put("apiVersion",2)
        json.put("systemVersion",Build.VERSION.SDK_INT)
        json.put("device",Build.BRAND+"-"+Build.MODEL)
        json.put("NDevice",Build.BRAND+"-"+Build.MODEL)
        // With a null host the safe call yields null, and toString() turns it into the string
        // "null".
        json.put("isX5Core",activity?.isX5Core().toString())
        val body = json.toString()
        handler.post {
            // The body is JSON text, inlined directly as the object literal argument of the page
            // callback.
            activity?.runScript("getGrapesUrlResult($body)")
        }
    }
    @android.webkit.JavascriptInterface
    fun appAudioPlay(params:String){
        handler.post {
            activity?.playAudio(params)
        }
    }
    @android.webkit.JavascriptInterface
    fun appPicbookAudioPlay(params:String){
        handler.post {
            Logger.i("appPicbookAudioPlay播放音频："+params)
            activity?.playPicbookAudio(params)
        }
    }

    @android.webkit.JavascriptInterface
    fun gotoLesson(){
        handler.post {
            activity?.goBack()
        }
    }

    @android.webkit.JavascriptInterface
    fun reload(url:String){
        handler.post {
            activity?.reload(url)
        }
    }
    @android.webkit.JavascriptInterface
    fun appAudioStop(url:String){
        Logger.i("绘本：appAudioStop $url")
        handler.post {
            activity?.stopAudio(url)
        }
    }
    @android.webkit.JavascriptInterface
    fun appAudioPause(url:String){
        Logger.i("绘本：appAudioPause $url")
        handler.post {
            activity?.pauseAudio(url)
        }
    }
    @android.webkit.JavascriptInterface
    fun appAudioGoOnPlay(url:String){
        Logger.i("绘本：appAudioGoOnPlay $url")
        handler.post {
            activity?.resumeAudio(url)
        }
    }
    @android.webkit.JavascriptInterface
    fun appStopRecord(){
        // Posts the shared StopRecordTask object instead of a new lambda; running it stops
        // playback on the AudioPlayer2 singleton.
        handler.post(StopRecordTask)
    }

    @android.webkit.JavascriptInterface
    fun weChatShare(data:String){
        Logger.i("绘本：weChatShare$data")

        handler.post {
            activity?.weChatShare(data)
        }
    }

    @android.webkit.JavascriptInterface
    fun sendMainLessonUrl(json: String){
        Logger.i("绘本：sendMainLessonUrl:\n$json")
        handler.post {
            // Same host call as callReplayPage with the two flags swapped: false, true here versus
            // true, false there.
            activity?.openCourseWhenPermitted(json,false, true)
        }
    }

    @android.webkit.JavascriptInterface
    fun callReplayPage(data:String){
        Logger.i(data)
        handler.post {
            activity?.openCourseWhenPermitted(data,true,false)
        }
    }
    @android.webkit.JavascriptInterface
    fun wxPay(params:String){
        //微信支付
        handler.post {
            activity?.sendPayload(params)
        }
    }
    @android.webkit.JavascriptInterface
    fun padPaySuccess(){
        handler.post {
            activity?.stopLoading()
        }
    }
    @android.webkit.JavascriptInterface
    fun openWechat(message: String) {
        handler.post {
            activity?.openWechat(message)
        }
    }

    @android.webkit.JavascriptInterface
    fun hiddenBackButton(){
        handler.post{
            activity?.onHideBackButton()
        }
    }
    @android.webkit.JavascriptInterface
    fun showBackButton(){
        handler.post{
            activity?.onShowBackButton()
        }
    }

    @android.webkit.JavascriptInterface
    fun jumpView(json:String){
        handler.post {
            try {
                // Only JSONException is caught and logged, so malformed JSON leaves the page where
                // it is.
                activity?.jumpView(JSONObject(json))
            } catch (e: JSONException) {
                Logger.e(e, "jumpView")
            }
        }
    }
    @android.webkit.JavascriptInterface
    fun getIsHuaweiPay():Int{
        // Always reports 1, whatever the device.
        return 1
    }

    /**
     * A stateless singleton Runnable, so repeated appStopRecord calls post the same instance.
     */
    private object StopRecordTask : Runnable {
        override fun run() {
            Logger.i("绘本：appStopRecord")
            AudioPlayer2.getInstance().stop()
        }
    }
}
