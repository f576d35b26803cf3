/*
 * Logs in against the local test backend, saves a child's profile with addUser and reads it back
 * with getUser. The birth date comes back as epoch milliseconds, compared with the yyyy-MM-dd date
 * parsed in the default time zone.
 */
package com.dratavia.abc.api

import backend.BackendServer
import com.dratavia.core.AppSettings
import com.dratavia.module.login.logInWithIssuedCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class ProfileChangeTest {
    @Test
    fun theChildsProfileChangeIsReadBack() {
        BackendServer.start()
        logInWithIssuedCode("13912345679")

        val saved = AppSettings.api.addUser(gender = 1, headPortrait = "", enName = "Lily", birth = "2019-03-08").blockingFirst()
        assertEquals(200, saved.code)

        val user = AppSettings.api.getUser().blockingFirst()
        assertEquals("Lily", user.eng_name)
        assertEquals(1, user.gender)
        assertEquals(SimpleDateFormat("yyyy-MM-dd").parse("2019-03-08")!!.time, user.birth)
    }
}
