/*
 * Runs the main screen under a tablet-sized landscape configuration and checks that the app treats
 * it as a pad: isPad is true, the home tab is visible and the fragments include HomePadFragment.
 */
package com.dratavia.abc.nhome

import android.os.Looper
import android.view.View
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.module.home.home.HomePadFragment
import com.dratavia.module.home.mainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class MainActivityPadTest {
    @Test
    fun aPadGetsThePadTabs() {
        val main = mainScreen()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppSession.isPad())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_tab_home).visibility)
        assertTrue(main.supportFragmentManager.fragments.any { it is HomePadFragment })
    }
}
