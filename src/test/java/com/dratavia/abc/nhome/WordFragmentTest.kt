/*
 * Checks that checking the subject tab creates the word page and that its web view loads the
 * word-card address with a time parameter. Both waits poll with no pause between tries (stepMs =
 * 0).
 */
package com.dratavia.abc.nhome

import android.widget.RadioButton
import backend.BackendServer
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.mainFromStart
import com.tencent.smtt.sdk.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WordFragmentTest {
    @Test
    fun theWordCardPageOpensInItsWebView() {
        BackendServer.start()
        val main = mainFromStart()
        // the pages past the expand page are made as it comes near
        main.findViewById<RadioButton>(R.id.main_tab_subject).isChecked = true

        // The fragment may not be attached yet, so this polls until one exists with a view and
        // returns that view.
        val word = eventually("the word page", stepMs = 0) { main.supportFragmentManager.fragments.filterIsInstance<WordFragment>().firstOrNull()?.view }
        val web = word.findViewById<WebView>(R.id.webView)
        // The value after time= is not fixed by the test, so only the address prefix is compared.
        eventually("the word cards", stepMs = 0) { web.url?.takeIf { it.startsWith("https://www.courses.example/onlinepages/course_assist/wordcard/?time=") } }
    }
}
