package com.dratavia.abc.web

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import backend.BackendServer
import com.dratavia.abc.dialog.ParentConfirmDialog
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Opens the buy page on X5WebActivity as the app does, the template asking for the parental gate before paying. */
fun openBuyPage(): X5WebActivity {
    BackendServer.start()
    AppSettings.currentTemplate = AppSettings.api.getTemplateInfo("88").blockingFirst().apply { parentControl = 1 }
    val host = Robolectric.setupActivity(Activity::class.java)
    host.openWebActivity("https://www.courses.example/onlinepages/course_assist/buy.html", false)
    return Robolectric.buildActivity(X5WebActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
}

/** The page's WebView. */
val X5WebActivity.page get() = findViewById<ViewGroup>(R.id.webView).getChildAt(0) as WebView

/** The parental gate that a payment from the page brings up, once it is shown. */
fun X5WebActivity.shownGate(): ParentConfirmDialog = eventually("the parental gate") {
    supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ParentConfirmDialog>().firstOrNull()?.takeIf { it.view != null }
}
