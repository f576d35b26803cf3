/*
 * Receives WeChat Open SDK callbacks for login authorization and message sharing, turns each
 * outcome into a CommonBean event posted through getEndLiveData(), and closes itself. Both
 * onCreate and onNewIntent pass the intent to the API object from WechatApplication.helper, which
 * calls back onReq or onResp with this activity as the handler. If getWxApi() returns null, the
 * safe call skips handling, so no callback arrives and the activity stays open.
 */
package com.dratavia.abc.huawei.wxapi

import android.app.Activity
import com.dratavia.module.basic.postEnd
import com.dratavia.module.basic.getEndLiveData
import android.content.Intent
import android.os.Bundle
import com.google.gson.JsonObject
import com.dratavia.abc.wechat.WechatApplication
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.CommonBean
import com.dratavia.module.basic.extension.p
import com.dratavia.module.basic.extension.pError
import com.dratavia.module.basic.extension.put
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatApplication.helper.getWxApi()?.handleIntent(this.intent, this)
    }

    /**
     * Handles the case where an existing instance is brought back with a new intent; the new
     * intent is dispatched, not the one that first started the activity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        WechatApplication.helper.getWxApi()?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // Requests are only logged; on a null request Kotlin's toString gives "null".
        req.toString().p()
    }

    override fun onResp(resp: BaseResp?) {
        // Responses of any other type match neither branch, post nothing, and still reach
        // finish().
        if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                // A denied authorization is only logged, so observers of the end live data get no
                // event for it.
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    "onResp ERR_AUTH_DENIED".pError()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    this.toast("取消微信授权")
                    getEndLiveData().postEnd(CommonBean("wechat", "bind_cancel"))
                }
                BaseResp.ErrCode.ERR_OK -> {
                    val code = resp.code
                    // The auth code is sent as wx_code, and the response's state is sent as type,
                    // for the observer to use.
                    getEndLiveData().postEnd(CommonBean("wechat", "bind", JsonObject().put("wx_code" to code, "type" to resp.state)))
                }
                else -> {
                    ("onResp default errCode :" + resp.errCode).pError()
                }
            }
        } else if (resp is SendMessageToWX.Resp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    getEndLiveData().postEnd(CommonBean("wechat", "share_cancel"))
                    this.toast("已取消分享")
                }
                BaseResp.ErrCode.ERR_OK -> {
                    this.toast("分享成功")
                    getEndLiveData().postEnd(CommonBean("wechat", "share_success"))
                }
                else -> {
                    getEndLiveData().postEnd(CommonBean("wechat", "share_error"))
                    this.toast("分享失败，请重试。")
                }
            }
        }
        // Runs after every response, so the activity closes once a single callback has been
        // handled.
        finish()
    }
}
