package com.dratavia.abc.nhome

import android.widget.RadioButton
import backend.BackendServer
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.pollUntil
import com.tencent.smtt.sdk.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WordFragmentTest {
    @Test
    fun theWordCardPageOpensInItsWebView() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // the pages past the expand page are made as it comes near
        main.findViewById<RadioButton>(R.id.main_tab_subject).isChecked = true

        val word = pollUntil("the word page") { main.supportFragmentManager.fragments.filterIsInstance<WordFragment>().firstOrNull()?.view }
        val web = word.findViewById<WebView>(R.id.webView)
        pollUntil("the word cards") { web.url?.takeIf { it.startsWith("https://www.courses.example/onlinepages/course_assist/wordcard/?time=") } }
    }
}
