/*
 * Drives a Huawei deep link through the app from start to finish. The link opens the splash, the
 * splash hands it to a main screen that is only created, and the main screen forwards it to a
 * second splash that acts on it. The account is not yet bound to a Huawei ID, so that second
 * splash asks to bind through the login screen, and logging in there lets it open the lesson's
 * step page. After the Huawei ID is bound on the backend, a level link skips the prompt and goes
 * to the main screen's course path.
 */
package com.dratavia.abc.module.splash

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.module.step.CourseStepActivity
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.LoginApiClient
import com.dratavia.module.login.logInWithCode
import com.dratavia.module.login.logInWithIssuedCode
import com.huawei.android.hms.agent.HMSAgent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HuaweiLinkHandlerTest {
    @Test
    fun aHuaweiLinkToALessonAsksToBindThenOpensItsStepPage() {
        BackendServer.start()
        // Marks privacy consent as given, so the splash skips its consent dialog and goes straight
        // to the link.
        AppSession.setPolicyInitialized(true)
        val phone = "13912345606"
        logInWithIssuedCode(phone)
        // The query carries the level, the course type and the lesson; cid 1_1_2 is what the step
        // page must receive at the end.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("hw2pt://course?level=1&courseType=camp&cid=1_1_2"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, link).setup().get()
        // the main screen only passes the push on to the splash here: created, not shown
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).create().get()
        val again = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // the account has no Huawei binding: the splash asks to bind it through the login screen
        fun bindPrompt() = again.supportFragmentManager.fragments.filterIsInstance<DrataviaDialog<*>>()
            .mapNotNull { it.view?.findViewById<TextView>(com.dratavia.module.basic.R.id.basicDialogNormal_confirm) }.firstOrNull()
        // The prompt is a dialog fragment whose view exists only once its transaction has run, so
        // the test polls for the confirm button rather than reading it at once.
        eventually("the bind prompt", stepMs = 0) { bindPrompt() != null }
        bindPrompt()!!.performClick()
        val toLogin = shadowOf(again).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, toLogin).setup().get()
        eventually("the login's country", stepMs = 0) { login.viewModel.country.value != null }
        login.logInWithCode(phone)

        // The second splash, not the login screen, opens the step page after the login completes,
        // and it finishes itself when it does.
        eventually("the lesson's step page", stepMs = 0) { again.isFinishing }
        val step = shadowOf(again).nextStartedActivity
        assertEquals(CourseStepActivity::class.java.name, step.component!!.className)
        assertEquals("1_1_2", step.getStringExtra("cid"))

        // once the account's Huawei ID is bound, a link to a level opens its course path with no bind prompt
        HMSAgent.Hwid.deviceOpenId = "kid-phone-1"
        var token = ""
        // The access token from the Huawei sign-in is passed as both third-party arguments of the
        // registration below.
        HMSAgent.Hwid.signIn(false) { _, id -> token = id.accessToken }
        runBlocking { LoginApiClient.api.sendMessageCode(phone, "86") }
        // Depends on the code request on the line before: lastCode reads the code the backend
        // issued for this phone.
        runBlocking { LoginApiClient.api.registerThirdParty(token, token, phone, "86", 0, BackendServer.lastCode(phone)!!) }
        // This link has a level but no cid, so it leads to the main screen rather than to a step
        // page.
        val bound = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("hw2pt://course?level=3&courseType=camp"))).setup().get()
        eventually("the course path", stepMs = 0) { bound.isFinishing }
        val path = shadowOf(bound).nextStartedActivity
        assertEquals(MainActivity::class.java.name, path.component!!.className)
        // The main screen receives where=to_course and the level 3 taken from the link.
        assertEquals("to_course", path.getStringExtra("where"))
        assertEquals(3, path.getIntExtra("level", 0))
    }
}
