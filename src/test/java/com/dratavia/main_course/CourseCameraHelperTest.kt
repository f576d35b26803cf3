/*
 * Checks two outputs of CourseCameraHelper while a test backend session is logged in. The first is
 * the JSON string of request parameters built for a course URL and test index; the test parses it,
 * so both its keys and its value types are checked. The second is the message chosen for each kind
 * of download failure, matched exactly down to its punctuation.
 */
package com.dratavia.main_course

import backend.BackendServer
import com.dratavia.core.AppSettings
import com.dratavia.module.login.logInWithIssuedCode
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class CourseCameraHelperTest {
    @Test
    fun lessonInfoAndDownloadErrorsFollowTheCourseRules() {
        BackendServer.start()
        logInWithIssuedCode("13912340028")

        // The course counts its pages from 0, the app's test index from 1; the time is in seconds; low image quality is passed on.
        AppSettings.lowImageSetting = true
        // Taken before the parameters are built, so ts can only equal now or run a few seconds
        // past it. For example, now 1000 and ts 1002 gives 2, which falls in the 0..5 window that
        // absorbs a slow run.
        val now = System.currentTimeMillis() / 1000
        val info = JSONObject(CourseCameraHelper.buildRequestParams("https://example/course", 3))
        // Test index 3 becomes startIndex 2, one less.
        assertEquals(2, info.getInt("startIndex"))
        assertTrue(info.getLong("ts") - now in 0L..5L)
        // The true setting arrives as the integer 1, not as a JSON boolean.
        assertEquals(1, info.getInt("lowQuality"))

        // What the course tells the child when its download fails.
        assertEquals("下载失败，请重试", CourseCameraHelper.getErrorMessage(null))
        // A null cause gets a different message from the RuntimeException below; even the comma
        // and full stop differ.
        assertEquals("请求超时，请重试。", CourseCameraHelper.getErrorMessage(SocketTimeoutException()))
        // The status code carried by the HttpException is appended in parentheses, so a 404
        // response ends the message with "(404)".
        assertEquals("请求失败，请重试。(404)", CourseCameraHelper.getErrorMessage(HttpException(Response.error<Any>(404, ResponseBody.create(null, "")))))
        assertEquals("无法连接网络，请检查网络。", CourseCameraHelper.getErrorMessage(UnknownHostException()))
        assertEquals("下载失败,请重试。", CourseCameraHelper.getErrorMessage(RuntimeException()))
    }
}
