package com.dratavia.abc.wechat

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.huawei.wxapi.WXEntryActivity
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.login.logInWithIssuedCode
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WchatActivityTest {
    @Test
    fun wechatIsBoundWithTheCodeWechatAnswersUnboundAndAPageIsShared() {
        BackendServer.start()
        logInWithIssuedCode("13912345685")
        val app = ApplicationProvider.getApplicationContext<Application>()
        installWechat(app)

        // The mine page's WeChat switch opens the WeChat screen to bind.
        val bind = Robolectric.buildActivity(WchatActivity::class.java, wechatScreen(app, "bind")).setup().get()
        assertEquals(View.VISIBLE, bind.findViewById<View>(R.id.wechatRoot).visibility)

        // WeChat answers the sign-in request with an auth code.
        answerFromWechat(app, SendAuth.Resp().apply { errCode = 0; code = "wx-code-1"; state = "dratavia_set" })
        eventually("the bind") { bind.isFinishing }
        assertEquals("绑定成功", toastText())
        assertEquals(1, AppSettings.api.getUser().blockingFirst().hasWX)

        val unbind = Robolectric.buildActivity(WchatActivity::class.java, wechatScreen(app, "unbind")).setup().get()
        eventually("the unbind") { unbind.isFinishing }
        assertEquals("解绑成功", toastText())
        assertEquals(0, AppSettings.api.getUser().blockingFirst().hasWX)

        // A page shared from the web: WeChat's answer that it was sent closes the screen with success.
        val page = """{"session":0,"shareType":0,"link":"https://www.courses.example/onlinepages/course_assist/rewards.html","title":"My stars","desc":"Look!"}"""
        val share = Robolectric.buildActivity(WchatActivity::class.java, wechatScreen(app, "share").putExtra("json", page)).setup().get()
        answerFromWechat(app, SendMessageToWX.Resp().apply { errCode = 0; transaction = "t1" })
        eventually("the share") { share.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(share).resultCode)
        assertEquals("分享成功", toastText())
    }

    /** The text of the latest toast (the app's toasts carry their own view). */
    private fun toastText(): String? {
        fun find(v: View?): TextView? = v as? TextView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ShadowToast.getLatestToast()?.view)?.text?.toString()
    }

    /** WeChat answers through the SDK's channel by opening the app's WXEntryActivity. */
    private fun answerFromWechat(app: Application, resp: BaseResp) {
        val wechat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=${WechatApplication.APP_ID}"
            bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        val answer = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, answer.component!!.className)
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
    }

    private fun wechatScreen(app: Application, type: String) =
        Intent(app, DrataviaRoute.instance.getActivityClazz("wechat")).putExtra("type", type)

    /** WeChat on the device, signed as the SDK expects it. */
    private fun installWechat(app: Application) {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(signature))
        })
    }
}
