package com.dratavia.abc.huawei.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.gson.JsonObject
import com.dratavia.abc.wechat.WechatApplication
import com.dratavia.abc.extensions.showToast
import com.dratavia.module.basic.CommonBean
import com.dratavia.module.basic.LiveDataUtils
import com.dratavia.module.basic.extension.CoroutineUtils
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

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        WechatApplication.helper.getWxApi()?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        CoroutineUtils.logInfo(req.toString())
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    CoroutineUtils.logError("onResp ERR_AUTH_DENIED")
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    showToast(this, "取消微信授权")
                    LiveDataUtils.postEnd(LiveDataUtils.getEndLiveData(), CommonBean("wechat", "bind_cancel"))
                }
                BaseResp.ErrCode.ERR_OK -> {
                    val code = (resp as SendAuth.Resp).code
                    LiveDataUtils.postEnd(LiveDataUtils.getEndLiveData(), CommonBean("wechat", "bind", JsonObject().put("wx_code" to code, "type" to resp.state)))
                }
                else -> {
                    CoroutineUtils.logError("onResp default errCode :" + resp.errCode)
                }
            }
        } else if (resp is SendMessageToWX.Resp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    LiveDataUtils.postEnd(LiveDataUtils.getEndLiveData(), CommonBean("wechat", "share_cancel"))
                    showToast(this, "已取消分享")
                }
                BaseResp.ErrCode.ERR_OK -> {
                    showToast(this, "分享成功")
                    LiveDataUtils.postEnd(LiveDataUtils.getEndLiveData(), CommonBean("wechat", "share_success"))
                }
                else -> {
                    LiveDataUtils.postEnd(LiveDataUtils.getEndLiveData(), CommonBean("wechat", "share_error"))
                    showToast(this, "分享失败，请重试。")
                }
            }
        }
        finish()
    }
}
