/*
 * Starts lesson 2_1_1 after opening Level 2 for the account. A cocos lesson goes to the activity
 * routed as app/cocos, with coursewareType cocos and a course_url that ends in the lesson path
 * with its cid.
 */
package com.dratavia.abc.module.step

import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.login.logInWithIssuedCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CourseStepCocosTest {
    @Test
    fun aCocosLessonOpensTheCocosCourse() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345804")
        // Level 2 must be opened on the backend before its lesson loads; the 200 code confirms it
        // did.
        assertEquals(200, AppSettings.api.openCourse(2).blockingFirst().code)
        val cocos = openStepPageToLearn("2_1_1", "My Family").startLesson()
        assertEquals(DrataviaRoute.instance.getActivityClazz("app/cocos").name, cocos.component!!.className)
        assertEquals("cocos", JSONObject(cocos.getStringExtra("course")!!).getString("coursewareType"))
        // The URL is checked by its ending only, so the host in front of it may differ.
        assertTrue(cocos.getStringExtra("course_url")!!.endsWith("/course_v2/course/lesson/lesson?cid=2_1_1"))
    }
}
