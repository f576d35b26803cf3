/*
 * Checks PopUp.showPopUp against the saved show status, per account. A "once" pop-up is hidden
 * after saveShowStatus for the same id, and is shown for another id or once its stored timestamp
 * is older than its cycle. An "always" pop-up is shown even after its status is saved.
 */
package com.dratavia.module.basic.extension

import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.core.AppSession
import com.dratavia.module.basic.bean.PopUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PopUpShowCycleTest {
    /**
     * Only the key and the time type vary. The 86400 is the value that the 86,401,000 ms
     * backdating below exceeds by one second.
     */
    private fun tip(key: String, timeType: String) = PopUp("textPopUp", "", 0, "", false, key, "OK", null, "Tip", "", 0, 0,
        timeType, "Read every day", "", 86400, null, null, "Read every day")

    @Test
    fun aShowOncePopUpWaitsOutItsCycleForEachAccountWhileOtherTimeTypesShowEveryTime() = runBlocking {
        val daily = tip("book_tip", "once")
        AppSession.setDrataviaId("1001")
        assertNotNull(daily.showPopUp())
        daily.saveShowStatus()
        // Same account straight after saving, so the pop-up is hidden.
        assertNull(daily.showPopUp())

        AppSession.setDrataviaId("1002")
        // Another id has no saved status, so the pop-up shows.
        assertNotNull(daily.showPopUp())

        AppSession.setDrataviaId("1001")
        // The status is stored as a millisecond timestamp under key, id and "_t". Backdating it
        // past the cycle makes the pop-up show again.
        PreferenceHelper.putLong("book_tip_1001_t", System.currentTimeMillis() - 86_401_000)
        assertNotNull(daily.showPopUp())

        val always = tip("course_tip", "always")
        always.saveShowStatus()
        // A saved status does not hide the "always" type.
        assertNotNull(always.showPopUp())
    }
}
