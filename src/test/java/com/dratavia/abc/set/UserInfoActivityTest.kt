package com.dratavia.abc.set

import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.dratavia.abc.module.splash.SplashActivity
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.abc.nhome.fragment.PadUserInfoFragment
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.shownTexts
import com.dratavia.startedFrom
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class UserInfoActivityTest {
    @Test
    fun onAPadTheAvatarOpensTheMinePageWithTheChildCardAndCourseItems() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912340135")
        AppSettings.api.addUser(gender = 0, headPortrait = "", enName = "Tom", birth = "2018-05-20").blockingFirst()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()

        main.findViewById<View>(R.id.mainUserClick).performClick()
        var mine: android.content.Intent? = null
        eventually("the mine page started") { mine = startedFrom(main, UserInfoActivity::class.java); mine != null }
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java, mine).setup().get()
        eventually("the child's name") {
            screen.supportFragmentManager.fragments.filterIsInstance<PadUserInfoFragment>()
                .any { it.view?.findViewById<TextView>(R.id.set_name_tv)?.text == "Tom" }
        }
        eventually("the course items") { screen.window.decorView.shownTexts().containsAll(listOf("学习报告", "我的礼物")) }
    }
}
