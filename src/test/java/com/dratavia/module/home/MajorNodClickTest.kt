/*
 * Checks MajorNod.handleMajorNodClick for each node type. A recording callback captures the
 * ClickAction a node produces. Open nodes must yield a WEB or VIDEO action with the node's page
 * and id. Locked nodes yield no action but show their notice as a toast, or, for a "buy" pop-up, a
 * course dialog whose buy button produces the purchase action. A learning lesson starts
 * CourseStepActivity directly instead of reporting an action.
 */
package com.dratavia.module.home

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dratavia.abc.module.step.CourseStepActivity
import com.dratavia.latestToastText
import com.dratavia.module.basic.BasicActionCallback
import com.dratavia.module.basic.bean.ActionType
import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.bean.ClickTopage
import com.dratavia.module.home.bean.MajorNod
import com.dratavia.module.home.bean.MajorNodDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The path's node types: which page a node opens, and what a locked node does instead. */
@RunWith(RobolectricTestRunner::class)
class MajorNodClickTest {
    /**
     * Collects every action the node hands to the callback; click() clears it before each call.
     */
    private val actions = mutableListOf<ClickAction>()
    /**
     * Only handleClickAction records anything; the other hooks do nothing, so a node that uses
     * them yields no action here.
     */
    private val callback = object : BasicActionCallback {
        override fun handleClickToPage(topage: ClickTopage) {}
        override fun handleClickAction(action: ClickAction) { actions += action }
        override fun onCurrentUrl(url: String) {}
        override fun requestPagePopUps(pageName: String) {}
        override fun selectLevel(onSelected: (Int) -> Unit) {}
        override fun onTestEntryTap() {}
    }

    /**
     * Only the type and pop-up type vary. Pages such as web.html, appointment.html and buy.html,
     * the id "1101" and the notice "notice of" plus the type are what the assertions look for.
     */
    private fun nod(type: String, popUpType: String = "") = MajorNod("lesson", "1_1_1", 1, 1, MajorNodDetail(
        "img", type, "Hello!", "lesson", "video.mp4", "Hello video", 0, "1101", true, true, "web.html", "", "notice of $type", "trial.html",
        "buy.html", "appointment.html", null, 0, "lock.png", popUpType, 1, "L1", null, null, null, "Unit 1", false), 0, 2)

    @Test
    fun eachNodeTypeOpensItsPageOrExplainsTheLock() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        // Added without a view, only as a host whose child fragment manager receives the course
        // dialog.
        activity.supportFragmentManager.beginTransaction().add(fragment, "path").commitNow()
        // Returns the single action, or null when there are none or more than one, after idling so
        // posted work has run.
        fun click(nod: MajorNod): ClickAction? { actions.clear(); nod.handleMajorNodClick(callback, fragment); idle(); return actions.singleOrNull() }

        assertEquals(ClickAction("web.html", ActionType.WEB, true, "1101"), click(nod("web")))
        assertEquals(ClickAction("appointment.html", ActionType.WEB, true, "1101"), click(nod("appointmentLesson")))
        // Only the action type is checked for the video node.
        assertEquals(ActionType.VIDEO, click(nod("video"))!!.action)
        // A locked web node produces no action; its notice text is shown as a toast instead.
        assertEquals(null, click(nod("lockWeb")))
        assertEquals("notice of lockWeb", latestToastText())
        assertEquals(null, click(nod("lockLesson", "copywriter")))
        assertEquals("notice of lockLesson", latestToastText())

        // A lesson of a level not bought offers a free trial and the purchase.
        assertEquals(null, click(nod("lockLesson", "buy")))
        // The "buy" pop-up was shown as exactly one DialogFragment under the path fragment.
        val dialog = fragment.childFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        dialog.requireView().findViewById<View>(R.id.homeDialogCourseTimeBuy).performClick()
        // The purchase page arrives through the same callback, with the node's id.
        assertEquals(ClickAction("buy.html", ActionType.WEB, true, "1101"), actions.single())

        assertEquals(null, click(nod("learningLesson")))
        // learningLesson gives no action but starts an activity; its intent is read from the host
        // activity's shadow.
        val step = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        assertEquals(CourseStepActivity::class.java.name, step.component!!.className)
        assertTrue(step.getStringExtra("cid") == "1101")
    }
}
