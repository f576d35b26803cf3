package com.dratavia.module.login.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.eventually
import com.dratavia.module.login.LoginActivity
import com.dratavia.module.login.R
import com.dratavia.module.login.idleMain
import com.dratavia.module.login.openLoginFromStart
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
        eventually("the default country", stepMs = 0) { prefix.text == "+86" }
        prefix.performClick()

        eventually("the country list", stepMs = 0) { (login.findViewById<RecyclerView>(R.id.loginCountryList)?.adapter?.itemCount ?: 0) > 0 }
        val list = login.findViewById<RecyclerView>(R.id.loginCountryList)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals("中国大陆 +86", rows.first().let { "${it.findViewById<TextView>(R.id.loginCountryItemTitle).text} ${it.findViewById<TextView>(R.id.loginCountryItemCode).text}" })
        rows.first { it.findViewById<TextView>(R.id.loginCountryItemCode).text == "+852" }.performClick()

        eventually("the code page with +852", stepMs = 0) { login.findViewById<TextView>(R.id.loginCodeCountry)?.text == "+852" }
        val field = login.findViewById<EditText>(R.id.loginCodePhone)
        val send = login.findViewById<View>(R.id.loginCodeBtn)
        field.setText("13912345602")
        eventually("a mainland number refused", stepMs = 0) { !send.isEnabled }
        field.setText("51234567")
        eventually("a Hong Kong number accepted", stepMs = 0) { send.isEnabled }
        send.performClick()
        eventually("the code sent", stepMs = 0) { login.findViewById<View>(R.id.loginInputResult) != null }
        assertNotNull(BackendServer.lastCode("51234567"))

        // the choice is cached: the next login screen starts with it
        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        next.findViewById<View>(R.id.loginBannerBtn)?.performClick()
        eventually("the cached country", stepMs = 0) { next.findViewById<TextView>(R.id.loginCodeCountry)?.text == "+852" }
        assertEquals("51234567", next.findViewById<EditText>(R.id.loginCodePhone).text.toString())
        idleMain()
    }
}
