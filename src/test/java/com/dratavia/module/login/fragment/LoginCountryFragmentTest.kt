package com.dratavia.module.login.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.R
import com.dratavia.module.login.idleMain
import com.dratavia.module.login.openLoginFromStart
import com.dratavia.module.login.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginCountryFragmentTest {
    @Test
    fun aChosenCountryChangesPrefixAndPatternAndIsKept() {
        BackendServer.start()
        val login = openLoginFromStart()
        val prefix = login.findViewById<TextView>(R.id.loginCodeCountry)
        waitUntil("the default country") { prefix.text == "+86" }
        prefix.performClick()

        waitUntil("the country list") { (login.findViewById<RecyclerView>(R.id.loginCountryList)?.adapter?.itemCount ?: 0) > 0 }
        val list = login.findViewById<RecyclerView>(R.id.loginCountryList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals("中国大陆 +86", rows.first().let { "${it.findViewById<TextView>(R.id.loginCountryItemTitle).text} ${it.findViewById<TextView>(R.id.loginCountryItemCode).text}" })
        rows.first { it.findViewById<TextView>(R.id.loginCountryItemCode).text == "+852" }.performClick()

        waitUntil("the code page with +852") { login.findViewById<TextView>(R.id.loginCodeCountry)?.text == "+852" }
        val field = login.findViewById<EditText>(R.id.loginCodePhone)
        val send = login.findViewById<View>(R.id.loginCodeBtn)
        field.setText("13912345602")
        waitUntil("a mainland number refused") { !send.isEnabled }
        field.setText("51234567")
        waitUntil("a Hong Kong number accepted") { send.isEnabled }
        send.performClick()
        waitUntil("the code sent") { login.findViewById<View>(R.id.loginInputResult) != null }
        assertNotNull(BackendServer.lastCode("51234567"))

        // the choice is cached: the next login screen starts with it
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        next.findViewById<View>(R.id.loginBannerBtn)?.performClick()
        waitUntil("the cached country") { next.findViewById<TextView>(R.id.loginCodeCountry)?.text == "+852" }
        assertEquals("51234567", next.findViewById<EditText>(R.id.loginCodePhone).text.toString())
        idleMain()
    }
}
