/*
 * Opens a pad-sized landscape screen from a main screen that already has a child, taps the avatar,
 * and follows the started intent into UserInfoActivity. It then polls until a PadUserInfoFragment
 * shows the child's name and the screen shows both course item labels.
 */
package com.dratavia.abc.set

import android.view.View
import android.widget.TextView
import com.dratavia.abc.nhome.fragment.PadUserInfoFragment
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.mainWithChild
import com.dratavia.shownTexts
import com.dratavia.startedFrom
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class UserInfoActivityTest {
    @Test
    fun onAPadTheAvatarOpensTheMinePageWithTheChildCardAndCourseItems() {
        val main = mainWithChild("13912340135", "Tom", gender = 0, birth = "2018-05-20")

        main.findViewById<View>(R.id.mainUserClick).performClick()
        // The mine page is built from the intent that main started, so the avatar click must come
        // first; eventually retries until startedFrom finds that intent.
        val mine = eventually("the mine page started") { startedFrom(main, UserInfoActivity::class.java) }
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java, mine).setup().get()
        eventually("the child's name") {
            // Fragments whose view is not yet inflated give a null view and are skipped rather
            // than failing the check.
            screen.supportFragmentManager.fragments.filterIsInstance<PadUserInfoFragment>()
                .any { it.view?.findViewById<TextView>(R.id.set_name_tv)?.text == "Tom" }
        }
        eventually("the course items") { screen.window.decorView.shownTexts().containsAll(listOf("学习报告", "我的礼物")) }
    }
}
