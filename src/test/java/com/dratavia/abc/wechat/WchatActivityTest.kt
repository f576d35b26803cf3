/*
 * Runs WeChat bind, unbind and share through WchatActivity without the WeChat app. It starts from
 * the mine page of a main screen with a logged-in child. installWechat registers a package the SDK
 * accepts, and answerFromWechat delivers each SDK response through WXEntryActivity the way WeChat
 * would. Each WchatActivity is built by the test from the intent the main screen started. The test
 * waits for it to finish before checking the toast and the user's hasWX flag from the API. Between
 * bind and unbind the test goes to the home tab and back before it looks for the switch turned on.
 */
package com.dratavia.abc.wechat

import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.dratavia.abc.huawei.wxapi.WXEntryActivity
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.abc.nhome.fragment.PhoneUserInfoFragment
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.latestToastText
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.home.fragment
import com.dratavia.module.login.mainWithChild
import com.dratavia.startedFrom
import com.kyleduo.switchbutton.SwitchButton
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WchatActivityTest {
    @Test
    fun theMinePagesWechatSwitchBindsWithTheCodeWechatAnswersAndUnbindsAndAPageIsShared() {
        val main = mainWithChild("13912345685", "Tom", gender = 0, birth = "2018-05-06")
        val app = ApplicationProvider.getApplicationContext<Application>()
        installWechat(app)

        // The mine page's WeChat switch, off, opens the WeChat screen to bind.
        main.findViewById<RadioButton>(R.id.main_tab_mine).performClick()
        // Tapping the switch while it is off must start WchatActivity; the intent returned must
        // not be null and carries the type extra.
        val bindScreen = startedFrom(main, WchatActivity::class.java) { wechatSwitch(main, on = false).performClick() }!!
        assertEquals("bind", bindScreen.getStringExtra("type"))
        val bind = Robolectric.buildActivity(WchatActivity::class.java, bindScreen).setup().get()
        assertEquals(View.VISIBLE, bind.findViewById<View>(R.id.wechatRoot).visibility)

        // WeChat answers the sign-in request with an auth code.
        answerFromWechat(app, SendAuth.Resp().apply { errCode = 0; code = "wx-code-1"; state = "dratavia_set" })
        eventually("the bind") { bind.isFinishing }
        assertEquals("绑定成功", latestToastText())
        // hasWX is read from the API rather than from the screen, so this checks that the bind
        // reached the backend.
        assertEquals(1, AppSettings.api.getUser().blockingFirst().hasWX)

        // Back on the mine page its switch is on, and tapping it asks before it opens the WeChat screen to unbind.
        main.findViewById<RadioButton>(R.id.main_tab_home).performClick()
        main.findViewById<RadioButton>(R.id.main_tab_mine).performClick()
        wechatSwitch(main, on = true).performClick()
        // Tapping the switch while it is on only shows an alert; the WeChat screen is started by
        // the alert's positive button.
        val unbindScreen = startedFrom(main, WchatActivity::class.java) { ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick() }!!
        assertEquals("unbind", unbindScreen.getStringExtra("type"))
        val unbind = Robolectric.buildActivity(WchatActivity::class.java, unbindScreen).setup().get()
        eventually("the unbind") { unbind.isFinishing }
        assertEquals("解绑成功", latestToastText())
        assertEquals(0, AppSettings.api.getUser().blockingFirst().hasWX)

        // A page shared from the web: WeChat's answer that it was sent closes the screen with success.
        val page = """{"session":0,"shareType":0,"link":"https://www.courses.example/onlinepages/course_assist/rewards.html","title":"My stars","desc":"Look!"}"""
        // The share screen is opened directly, with the activity class looked up by the route name
        // wechat, the type share and the page as a json extra.
        val share = Robolectric.buildActivity(WchatActivity::class.java, wechatScreen(app, "share").putExtra("json", page)).setup().get()
        answerFromWechat(app, SendMessageToWX.Resp().apply { errCode = 0; transaction = "t1" })
        eventually("the share") { share.isFinishing }
        // The share screen finishes with RESULT_OK, the code a caller that started it for a result
        // receives.
        assertEquals(Activity.RESULT_OK, shadowOf(share).resultCode)
        assertEquals("分享成功", latestToastText())
    }

    /** The tap target of the mine page's WeChat switch, once the switch shows [on]. */
    private fun wechatSwitch(main: MainActivity, on: Boolean): View = eventually("the WeChat switch ${if (on) "on" else "off"}") {
        // The list is the first child of the fragment's content container and may not exist yet.
        // The as? cast and ?. calls turn each missing step into null, so eventually tries again.
        val list = main.fragment<PhoneUserInfoFragment>().requireView().findViewById<LinearLayout>(R.id.contentContainer).getChildAt(0) as? RecyclerView
        // A RecyclerView creates its row views only when it is measured and laid out. An exact
        // 1080 width and an at-most 1920 height give it a screen-sized area.
        list?.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        list?.layout(0, 0, 1080, list.measuredHeight)
        // The chosen row is the first whose switch is shown and checked as [on]; its
        // switchIconClick view, not the switch itself, takes the tap.
        list?.children?.firstOrNull { it.findViewById<View>(R.id.switchIcon).isShown && it.findViewById<SwitchButton>(R.id.switchIcon).isChecked == on }
    }?.findViewById(R.id.switchIconClick)!!


    /** WeChat answers through the SDK's channel by opening the app's WXEntryActivity. */
    private fun answerFromWechat(app: Application, resp: BaseResp) {
        // The context passed to the SDK reports WeChat's package name, com.tencent.mm, while every
        // other call goes through to the app.
        val wechat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp?appid=${WechatApplication.APP_ID}"
            // The response travels as a bundle filled by its own toBundle, with the wx_token_key
            // entry added beside it.
            bundle = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        // send starts an activity rather than delivering the answer itself. The started intent is
        // taken from the app's shadow and checked to target WXEntryActivity. It only takes effect
        // once the test builds that activity from it.
        val answer = shadowOf(app).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, answer.component!!.className)
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
    }

    /**
     * The activity class is looked up by the route name wechat rather than named directly.
     */
    private fun wechatScreen(app: Application, type: String) =
        Intent(app, DrataviaRoute.instance.getActivityClazz("wechat")).putExtra("type", type)

    /** WeChat on the device, signed as the SDK expects it. */
    private fun installWechat(app: Application) {
        // The SDK's private WX_APP_SIGNATURE constant is read by reflection and set below as the
        // package's only signature.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(signature))
        })
    }
}
