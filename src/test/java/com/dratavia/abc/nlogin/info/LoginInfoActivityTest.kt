/*
 * Follows a new user from code login through the info screen: girl chosen, next pressed, a
 * suggested name picked from the list, and confirm. It then expects the main screen to be started
 * and the backend user to carry gender 1 and the picked name. That name must also be the first
 * girls' name the backend offers. Main-looper idles after each screen change let posted work run
 * before views are read.
 */
package com.dratavia.abc.nlogin.info

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.core.AppSettings
import com.dratavia.core.R
import com.dratavia.eventually
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.logInWithCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginInfoActivityTest {
    @Test
    fun aNewUserPicksBirthdayGenderAndASuggestedNameForTheChild() {
        BackendServer.start()
        val phone = "13912345682"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        login.logInWithCode(phone)

        // The login screen's next started intent is taken as the info screen's and built into that
        // activity.
        val info = Robolectric.buildActivity(LoginInfoActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        info.findViewById<TextView>(R.id.girl).performClick()
        info.findViewById<TextView>(R.id.button).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The name step is a fragment found by its class's simple name used as tag.
        val names = info.supportFragmentManager.findFragmentByTag(NameFragment::class.java.simpleName)!!.requireView()
        val list = names.findViewById<RecyclerView>(R.id.recyclerView)
        eventually("the suggested names", stepMs = 0) { list.adapter!!.itemCount > 1 }
        // Measuring with zero specs and laying out at 1080 by 1920 makes the RecyclerView create
        // its row views so they can be read and clicked.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Only rows tagged with a string containing an underscore count as name rows; the first
        // such child is the one clicked.
        val child = (0 until list.childCount).map { list.getChildAt(it) }.first { (it.tag as? String)?.contains("_") == true }
        child.performClick()
        names.findViewById<TextView>(R.id.button).performClick()

        eventually("the main page", stepMs = 0) { shadowOf(info).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(info).nextStartedActivity.component!!.className)
        val user = AppSettings.api.getUser().blockingFirst()
        assertEquals(1, user.gender)
        assertEquals(child.findViewById<TextView>(R.id.enName).text.toString(), user.eng_name)
        // a girl is offered the girls' names
        assertEquals(AppSettings.api.getKidNames().blockingFirst().girl[0].list[0].enName, user.eng_name)
    }
}
