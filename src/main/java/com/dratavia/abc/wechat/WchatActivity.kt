/*
 * Runs one short-lived WeChat or Huawei flow chosen by the "type" intent extra: bind, unbind,
 * share, pay or hw_pay. initView picks the branch, which either sends a request through the WeChat
 * API, starts a Glide image load that ends in sendToWx, calls HMS pay, or starts a network bind or
 * unbind in lifecycleScope. WeChat results come back through getEndLiveData, filtered to events
 * whose from is "wechat". Those events set the activity result and finish, except "bind", which
 * hands the returned code to bindWithCode. Flows close through the overridden finish, which hides
 * wechatRoot first; onRestart adds a timed finish for share and pay, and back presses do nothing.
 */
package com.dratavia.abc.wechat

import android.app.Activity
import com.dratavia.module.basic.BasicState
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.huawei.android.hms.agent.HMSAgent
import com.huawei.android.hms.agent.pay.PaySignUtil
import com.huawei.android.hms.agent.pay.handler.PayHandler
import com.huawei.hms.support.api.entity.pay.PayReq
import com.huawei.hms.support.api.pay.PayResultInfo
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.setArgs
import com.dratavia.abc.extensions.toast
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.getEndLiveData
import com.dratavia.module.basic.observeLifecycleForever
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.createBitmapThumbnail
import com.dratavia.module.basic.extension.chinese
import com.dratavia.abc.dialog.WxBindDialog
import com.dratavia.module.basic.extension.getInt
import com.dratavia.module.basic.extension.getString
import com.dratavia.module.basic.extension.optString
import com.dratavia.module.basic.extension.parseJsonObject
import com.dratavia.module.basic.extension.INVISIABLE
import com.dratavia.module.basic.extension.VISIBLE
import com.dratavia.module.basic.extension.VISIBLE_OR_NOT
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import kotlinx.android.synthetic.main.wechat_activity.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@BindPath(name = "wechat")
class WchatActivity : BaseActivity<BaseViewModel>() {
    /**
     * Public key handed to PaySignUtil.checkSign in the hw_pay handler to check the signature of a
     * successful Huawei pay result; nothing else in the class reads it.
     */
    private val publicKey =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq4smrJYj39CFOE/9Ul5v0HFFpEHlg" +
                "/LPhHzB27GmL9ArmCSgUs2u4aESBZxqeNw5HTHDuqoWklXTp+2aAaFXyOv2dcEHtVj9pcVt" +
                "qR0/g/gDxwOLTuNu1Lf+xdXwWq/Izi7f1u53n5mGnPNn2gVFH89KeOqRe2vZAgcElzfm/XN" +
                "j4kpE07zdphmrNNPf8b3447fso+jqEZI8nOjeMw7i6l6Rju5YT9dHhL8VqR6uEFts4g/rvg" +
                "0m7FbZSgFJHPBAkCaTK5xj4AS1a6qUsE8LNJeRzICaTLciMzTKY3FkS0MOKkOsPXY8R+vx0" +
                "Nke6QYMB/p99uBm4DGYvJTSdL9akwIDAQAB"

    override fun createViewModel(): BaseViewModel {
        return ViewModelProvider(this).get(BaseViewModel::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.wechat_activity
    }

    override fun isPortrait(): Boolean? {
        return null
    }

    /**
     * Fullscreen is true only while the requested orientation is landscape; any other value,
     * unspecified included, gives false.
     */
    override fun isFullscreen(): Boolean {
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun isImmersive(): Boolean {
        return true
    }

    override fun initView() {
        // A missing "type" extra crashes with IllegalStateException instead of quietly finishing.
        if (!intent.hasExtra("type")) {
            throw IllegalStateException("WchatActivity need type extra for String ")
        }
        // Read once here; only the bind and share branches check it, and the pay branch goes
        // straight to the WeChat API.
        val wxInstalled = WechatApplication.helper.isWxInstalled()
        val type = intent.getStringExtra("type")
        when (type) {

            "bind" -> {
                wechatRoot.VISIBLE_OR_NOT(wxInstalled)
                if (wxInstalled) {
                    val api = WechatApplication.helper.getWxApi()
                    if (api != null) {
                        // Asks WeChat for an auth code with the snsapi_userinfo scope; the
                        // observer below expects the reply as a "bind" action whose data carries
                        // wx_code.
                        val req = SendAuth.Req()
                        req.scope = "snsapi_userinfo"
                        req.state = "dratavia_set"
                        api.sendReq(req)
                    }
                } else {
                    // Without WeChat the dialog is shown instead, and dismissing it closes this
                    // activity.
                    WxBindDialog(this).apply { setOnDismissListener { finish() } }.show(null)
                }

            }
            "unbind" -> {
                // The root view is shown only after a 500 ms delay while unbindAccount runs
                // alongside; a quick unbind may finish first.
                launch {
                    delay(500)
                    wechatRoot.VISIBLE()
                }
                unbindAccount()

            }
            "share" -> {
                if (wxInstalled) {
                    wechatRoot.VISIBLE()
                    val json = intent.getStringExtra("json")
                    val args = json.parseJsonObject()
                    val msg = WXMediaMessage()
                    // The "session" value picks the target in sendToWx: 0 sends to a chat session,
                    // any other value posts to the timeline.
                    val scene = args.getInt("session")
                    // A missing shareType counts as 0, a web page; 1 is an image share, and any
                    // other value finishes at once.
                    when (args.getInt("shareType", 0)) {
                        0 -> {
                            //网页
                            msg.mediaObject = WXWebpageObject(args.getString("link"))
                            msg.title = args.getString("title")
                            msg.description = args.getString("desc")
                            // "imageUrl" wins over "imgUrl"; with neither, the page is shared with
                            // no thumbnail.
                            val imgUrl = args.optString("imageUrl") ?: args.optString("imgUrl")
                            if (imgUrl == null) {
                                sendToWx(msg, scene, isImage = false)
                            } else {
                                // A failed thumbnail load still shares the page without a picture;
                                // returning true from each callback marks the event as handled by
                                // this listener.
                                Glide.with(this).asBitmap().load(imgUrl)
                                    .listener(object : RequestListener<Bitmap> {
                                        override fun onLoadFailed(
                                            e: GlideException?,
                                            model: Any?,
                                            target: Target<Bitmap>?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            sendToWx(msg, scene, isImage = false)
                                            return true
                                        }

                                        override fun onResourceReady(
                                            resource: Bitmap?,
                                            model: Any?,
                                            target: Target<Bitmap>?,
                                            dataSource: DataSource?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            // The downloaded bitmap is shrunk by
                                            // createBitmapThumbnail before it becomes the message
                                            // thumbnail.
                                            msg.setThumbImage(
                                                if (resource != null) resource.createBitmapThumbnail(
                                                ) else null
                                            )
                                            sendToWx(msg, scene, isImage = false)
                                            return true
                                        }
                                    }).submit()
                            }
                        }
                        1 -> {
                            // An image share needs a picture: with no URL the activity finishes,
                            // and a failed load shows an error toast and finishes.
                            val imgUrl = args.optString("imageUrl") ?: args.optString("imgUrl")
                            if (imgUrl == null
                                ||
                                Glide.with(this).asBitmap().load(imgUrl)
                                    .listener(object : RequestListener<Bitmap> {
                                        override fun onLoadFailed(
                                            e: GlideException?,
                                            model: Any?,
                                            target: Target<Bitmap>?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            toast("分享失败，请重试。")
                                            finish()
                                            return true
                                        }

                                        override fun onResourceReady(
                                            resource: Bitmap?,
                                            model: Any?,
                                            target: Target<Bitmap>?,
                                            dataSource: DataSource?,
                                            isFirstResource: Boolean
                                        ): Boolean {
                                            // The full bitmap goes into WXImageObject, and isImage
                                            // makes sendToWx use the fixed transaction "img".
                                            msg.mediaObject = WXImageObject(resource)
                                            sendToWx(msg, scene, isImage = true)
                                            return true
                                        }
                                    }).submit() == null
                            ) {
                                finish()
                            }
                        }
                        else -> {
                            finish()
                        }
                    }
                } else {
                    toast("您的设备未安装微信客户端")
                    finish()
                }
            }
            "pay" -> {
                wechatRoot.VISIBLE()
                val json = intent.getStringExtra("json")
                val args = json.parseJsonObject()
                // The full name is needed because the Huawei PayReq is imported under the same
                // simple name.
                val req = com.tencent.mm.opensdk.modelpay.PayReq()
                req.appId = args.optString("appid")
                req.partnerId = args.optString("partnerid")
                req.prepayId = args.optString("prepayid")
                req.packageValue = args.optString("packagevalue")
                req.nonceStr = args.optString("noncestr")
                req.timeStamp = args.optString("timestamp")
                req.sign = args.optString("sign")
                val api = WechatApplication.helper.getWxApi()
                // Finishes when the API is null or sendReq returns false; otherwise the activity
                // stays open for WeChat's answer or the onRestart timeout.
                if (api?.sendReq(req) != true) {
                    finish()
                }
            }
            "hw_pay" -> {
                wechatRoot.VISIBLE()
                val json = intent.getStringExtra("json")
                val args = json.parseJsonObject()

                val payreq = PayReq()
                //华为支付渠道号，默认不用修改
                payreq.sdkChannel = args.getString("sdkChannel", "1").toInt()
                payreq.applicationID = args.getString("applicationID")
                payreq.merchantId = args.getString("merchantId")
                payreq.merchantName = args.getString("merchantName")
                payreq.productName = args.getString("productName")
                payreq.productDesc = args.getString("productDesc")
                payreq.amount = args.getString("amount")
                payreq.requestId = args.getString("requestId")
                payreq.serviceCatalog = args.getString("serviceCatalog")
                payreq.sign = args.getString("sign")
                payreq.url = args.getString("url")

                HMSAgent.Pay.pay(payreq, object : PayHandler {
                    override fun onResult(i: Int, result: PayResultInfo?) {
                        onPayResult(i, result)
                    }

                    private fun onPayResult(i: Int, payResultInfo: PayResultInfo?) {
                        // Builds the JavaScript handed back to the caller. For example, i = 0 with
                        // a passing signature gives paySuccess(), i = 0 with a failing signature
                        // gives payFail("0"), and i = 7 gives payFail("7").
                        val jsCode = if (i == 0 && payResultInfo != null) {
                            val checkSign = PaySignUtil.checkSign(payResultInfo, publicKey)
                            com.orhanobut.logger.Logger.d("hwPay success checkSign = $checkSign")
                            if (checkSign) "paySuccess()" else "payFail(\"0\")"
                        } else {
                            "payFail(\"$i\")"
                        }
                        // Posting through wechatRoot runs setResult and finish on the UI thread,
                        // whatever thread the HMS callback arrives on.
                        wechatRoot.post {
                            setResult(
                                Activity.RESULT_OK,
                                Intent().run {
                                    // The caller finds the script under the key "jsCode" in the
                                    // result intent.
                                    setArgs("jsCode" to jsCode)
                                }
                            )
                            finish()
                        }

                    }
                })
            }
            else -> {
                finish()
            }
        }

        // The observer is bound to this activity's lifecycle; events whose from is not "wechat"
        // are ignored.
        getEndLiveData().observeLifecycleForever(this, Observer {
            if (it.from == "wechat") {
                when (it.action) {
                    "pay_success", "share_success" -> {
                        setResult(Activity.RESULT_OK)
                    }
                    "bind" -> {
                        wechatRoot.VISIBLE()
                        val code = it.data?.getString("wx_code")
                        code?.let {
                            bindWithCode(code)

                        } ?: finish()
                    }
                }
                // Every WeChat event except "bind" finishes here, including unknown actions. A
                // "bind" without wx_code finishes above, and one with a code stays open until
                // bindWithCode's finally.
                if (it.action != "bind") {
                    finish()
                }
            }
        })
    }

    private fun sendToWx(msg: WXMediaMessage, scene: Int, isImage: Boolean) {
        val req = SendMessageToWX.Req()
        // The transaction is the current time in milliseconds, except for image shares, which are
        // overwritten with "img" below.
        req.transaction = System.currentTimeMillis().toString()
        req.message = msg
        req.scene =
            when (scene) {
                0 -> {
                    SendMessageToWX.Req.WXSceneSession
                }
                else -> {
                    SendMessageToWX.Req.WXSceneTimeline
                }
            }
        if (isImage)
            req.transaction = "img"
        // If getWxApi returns null the request is dropped, and the activity waits for a result
        // event or the onRestart timeout.
        WechatApplication.helper.getWxApi()?.sendReq(req)
    }

    /**
     * Trades the WeChat code for an access token and then binds it. Code 200 shows a toast and
     * sets RESULT_OK. Code 499 clears a logged-in session and posts index 0 to
     * BasicState.currentIndex. Any other code throws BasicException with the server message or a
     * default text, which the catch shows as a toast. The finally block finishes in every case.
     */
    private fun bindWithCode(code: String) {
        lifecycleScope.launch {
            try {
                val token = WechatApiClient.getOAuthApi().getAccessToken(code)
                val result = WechatApiClient.getWechatApi().bindWechat(token)
                when (result.code) {
                    200 -> {
                        toast("绑定成功")
                        setResult(Activity.RESULT_OK)
                    }
                    499 -> {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }
                    else -> {
                        throw BasicException(result.msg ?: "服务器异常")
                    }
                }
            } catch (t: Throwable) {
                toast(t.chinese())
            } finally {
                finish()
            }
        }
    }

    /**
     * Same result handling as bindWithCode but with no token step: 200 sets RESULT_OK, 499 logs
     * out an active session, and any other code or failure shows a toast. The activity finishes in
     * every case.
     */
    private fun unbindAccount() {
        lifecycleScope.launch {
            try {
                val result = WechatApiClient.getWechatApi().unbindWechat()
                when (result.code) {
                    200 -> {
                        setResult(Activity.RESULT_OK)
                        toast("解绑成功")
                    }
                    499 -> {
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }
                    else -> {
                        throw BasicException(result.msg ?: "服务器异常")
                    }
                }
            } catch (t: Throwable) {
                toast(t.chinese())
            } finally {
                finish()
            }
        }
    }

    /**
     * Coming back from WeChat after a share or pay gives a result event 2 s or 4 s to arrive, then
     * finishes anyway; other types get no timeout here.
     */
    override fun onRestart() {
        super.onRestart()
        val type = intent.getStringExtra("type")
        if (type == "share" || type == "pay") {
            launch {
                delay(if (type == "share") 2000 else 4000)
                finish()
            }
        }
    }

    /**
     * Hides the root view right away and posts the real finish to wechatRoot's queue, so it runs
     * after the current UI work. Each call posts its own super.finish.
     */
    override fun finish() {
        wechatRoot.INVISIABLE()
        wechatRoot.post {
            super.finish()
        }
    }

    override fun onBackPressed() {
        // back presses are ignored while the WeChat flow runs
    }
}
