/*
 * Receives WeChat payment results, maps the error code to a pay_cancel, pay_success or pay_error
 * CommonBean posted through getEndLiveData(), shows a toast for most outcomes, and then closes.
 * onCreate hands the launching intent to the API object from WechatApplication.helper, which calls
 * back onResp.
 */
package com.dratavia.abc.huawei.wxapi

import android.app.Activity
import com.dratavia.module.basic.postEnd
import com.dratavia.module.basic.getEndLiveData
import android.os.Bundle
import com.orhanobut.logger.Logger
import com.dratavia.abc.wechat.WechatApplication
import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.CommonBean
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatApplication.helper.getWxApi()?.handleIntent(this.intent, this)
    }

    /**
     * Incoming requests are ignored.
     */
    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        Logger.i("${resp?.type} ${resp?.errCode}")
        // Only responses with type 5 are handled. A null resp gives null here, so the test fails,
        // and inside the branch resp is smart-cast to non-null.
        if (resp?.type == 5) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    getEndLiveData().postEnd(CommonBean("wechat", "pay_cancel"))
                    this.toast("支付取消")
                }
                BaseResp.ErrCode.ERR_OK -> {
                    getEndLiveData().postEnd(CommonBean("wechat", "pay_success"))
                    this.toast("支付成功")
                }
                BaseResp.ErrCode.ERR_COMM -> {
                    getEndLiveData().postEnd(CommonBean("wechat", "pay_error"))
                    // msg is read from this activity's own launching intent, not from the
                    // response. When it is missing or empty, the toast shows no bracketed suffix.
                    val msg = intent.getStringExtra("msg")
                    this.toast("支付失败，请刷新重试。" + (if (msg.isNullOrEmpty()) "" else "($msg)"))
                }
                else -> {
                    // Every other error code is reported as pay_cancel, with no toast.
                    getEndLiveData().postEnd(CommonBean("wechat", "pay_cancel"))
                }
            }
        }
        finish()
    }
}
