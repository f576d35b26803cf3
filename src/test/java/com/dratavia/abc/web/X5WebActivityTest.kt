/*
 * Checks that X5WebActivity loads its page and that two of its JavaScript bridges reach the app.
 * Under Robolectric the WebView's shadow records loads and evaluated scripts but runs none of
 * them. The test opens the activity through openWebActivity, captures the started intent and
 * builds the activity from it. It then calls the WebViewClient and the bridge objects directly, in
 * place of page script. Each answer is checked as the last script the activity evaluated, so every
 * step waits for its own answer before the next call is made.
 */
package com.dratavia.abc.web

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.LoginApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class X5WebActivityTest {
    @Test
    fun thePageLoadsAndItsJsBridgesReachTheApp() {
        BackendServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val about = "https://www.courses.example/onlinepages/mycourse/about_b"
        val host = Robolectric.setupActivity(Activity::class.java)
        host.openWebActivity(about, false, false)
        val web = Robolectric.buildActivity(X5WebActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val page = web.findViewById<ViewGroup>(R.id.webView).getChildAt(0) as WebView
        val browser = shadowOf(page)
        // A time query parameter is appended to the given address, so only the prefix is compared.
        assertTrue(browser.lastLoadedUrl, browser.lastLoadedUrl.startsWith("$about?time="))

        // The page finishes loading: the loading view goes and the page learns whether WeChat is there.
        browser.webViewClient.onPageFinished(page, browser.lastLoadedUrl)
        assertEquals("weChatWhetherInstalled(0)", browser.lastEvaluatedJavascript)
        assertEquals(View.GONE, web.findViewById<View>(R.id.x5_loading).visibility)

        // JS `android`: the page asks for the app's version, then logs in with an SMS code the backend issued.
        val android = browser.getJavascriptInterface("android") as AndroidInterface
        android.getAppVersion()
        eventually("the app version") { browser.lastEvaluatedJavascript == "sendAppVersion('3.4.4')" }
        val phone = "13912345683"
        runBlocking { LoginApiClient.api.sendMessageCode(phone, "86") }
        // The code passed to toLogin is the one BackendServer issued for this number after
        // sendMessageCode, with country code 86.
        android.toLogin(phone, BackendServer.lastCode(phone), "86", "")
        eventually("the page's login") { browser.lastEvaluatedJavascript == "loginSuccess()" }
        // The backend must hold exactly one token for the new user, and it must equal the token
        // the app keeps as active.
        assertEquals(BackendServer.tokens(AppSession.getDrataviaId().toInt()), listOf(AppSession.getActiveToken()))

        // JS `ASRBridge`: playing back a recording that was never made still answers the page.
        (browser.getJavascriptInterface("ASRBridge") as ASRBridge).asr_appPlayRecord()
        eventually("the playback callback") { browser.lastEvaluatedJavascript == "appPlayRecordCallback()" }
    }
}
