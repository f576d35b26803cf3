package com.dratavia.abc.module.step

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.eventually
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.route.DrataviaRoute
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Opens the step page of lesson [cid] as a lesson card's C_STEP action starts it, once it shows the lesson's [title]. */
fun openStepPage(cid: String, title: String): CourseStepActivity {
    val step = Robolectric.buildActivity(CourseStepActivity::class.java,
        Intent(BaseApplication.context, DrataviaRoute.instance.getActivityClazz("step/step")).putExtra("cid", cid)).setup().get()
    eventually("the lesson", stepMs = 0) { step.findViewById<TextView>(R.id.stepTitleName).text.takeIf { it == title } }
    return step
}

/** As [openStepPage], on a phone where a lesson can run (its permissions granted, 4 GB free), with the page's pop-up from the backend, which comes first, closed. */
fun openStepPageToLearn(cid: String, title: String): CourseStepActivity {
    shadowOf(BaseApplication.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    ShadowStatFs.registerStats(StorageUtils.getExternalFilesPath(), 1 shl 20, 1 shl 20, 1 shl 20)
    val step = openStepPage(cid, title)
    eventually("the page pop-up", stepMs = 0) { step.supportFragmentManager.fragments.mapNotNull { it.view }.flatMap { it.touchables }.firstOrNull { (it as? TextView)?.text == "知道啦" } }.performClick()
    return step
}

/** Taps the lesson card, then the download suggestion that comes first while nothing of the lesson is cached; the lesson's start. */
fun CourseStepActivity.startLesson(): Intent {
    findViewById<View>(R.id.stepCardLesson).performClick()
    eventually("the download suggestion", stepMs = 0) { supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(R.id.stepAdviceToCourse) } }.performClick()
    return eventually("the lesson's start", stepMs = 0) { shadowOf(this).nextStartedActivity }
}
