package com.dratavia.abc.module.step

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.module.basic.route.DrataviaRoute
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.pollUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class CourseStepCocosTest {
    @Test
    fun aCocosLessonOpensTheCocosCourse() {
        BackendServer.start()
        AppSession.setPolicyInitialized(true)
        logInWithIssuedCode("13912345804")
        assertEquals(200, AppSettings.api.openCourse(2).blockingFirst().code)
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowStatFs.registerStats(StorageUtils.getExternalFilesPath(), 1 shl 20, 1 shl 20, 1 shl 20) // 4 GB free
        val step = Robolectric.buildActivity(CourseStepActivity::class.java,
            Intent(app, DrataviaRoute.instance.getActivityClazz("step/step")).putExtra("cid", "2_1_1")).setup().get()
        pollUntil("the lesson") { step.findViewById<android.widget.TextView>(R.id.stepTitleName).text.takeIf { it == "My Family" } }
        // the page's pop-up from the backend comes first; the download suggestion waits behind it
        pollUntil("the page pop-up") { step.supportFragmentManager.fragments.mapNotNull { it.view }.flatMap { it.touchables }.firstOrNull { (it as? android.widget.TextView)?.text == "知道啦" } }.performClick()

        step.findViewById<View>(R.id.stepCardLesson).performClick()
        pollUntil("the download suggestion") { step.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(R.id.stepAdviceToCourse) } }.performClick()
        val cocos = pollUntil("the cocos course") { shadowOf(step).nextStartedActivity }
        assertEquals(DrataviaRoute.instance.getActivityClazz("app/cocos").name, cocos.component!!.className)
        assertEquals("cocos", JSONObject(cocos.getStringExtra("course")!!).getString("coursewareType"))
        assertTrue(cocos.getStringExtra("course_url")!!.endsWith("/course_v2/course/lesson/lesson?cid=2_1_1"))
    }
}
