package com.dratavia.abc.wechat

import android.app.Application
import android.content.Context
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.route.IApplication
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Module initialiser of "wechat/application": registers the app with the WeChat SDK. The statics
 * wxInstall and openWXApp are called by name through DrataviaRoute.excuteStaticRouteFun.
 */
@BindPath(name = "wechat/application")
class WechatApplication : IApplication {

    override fun onCreate(context: Application, main: Boolean) {
        helper.init(context)
    }

    override fun createWhenConfirm(context: Application, main: Boolean) = Unit

    override fun loginSuccess(applicationContext: Application, newUser: Boolean) = Unit

    override fun createWhenRestart() = Unit

    /**
     * Holds the IWXAPI; null until the module has been created.
     */
    class WechatHelper {
        private var wxApi: IWXAPI? = null

        fun init(context: Context) {
            wxApi = WXAPIFactory.createWXAPI(context, APP_ID, true).also { it.registerApp(APP_ID) }
        }

        fun getWxApi(): IWXAPI? = wxApi

        fun isWxInstalled(): Boolean = wxApi?.isWXAppInstalled == true
    }

    companion object {
        const val APP_ID = "YOUR_WECHAT_APP_ID"

        val helper = WechatHelper()

        @JvmStatic
        fun wxInstall(): Boolean = helper.isWxInstalled()

        @JvmStatic
        fun openWXApp(): Boolean = helper.getWxApi()?.openWXApp() == true
    }
}
