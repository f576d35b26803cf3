/*
 * Checks that a KET level result reaching the main screen switches the KET path. After the first
 * level's nodes show, it taps the level button and takes the KetLevelActivity Intent. It then
 * delivers a hand-made result between pause and resume, and waits until the path lists only the
 * new level's lesson and the level button shows its title.
 */
package com.dratavia.module.home.special

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.dratavia.core.AppSession
import com.dratavia.eventually
import com.dratavia.module.home.R
import com.dratavia.module.home.fragment
import com.dratavia.module.home.startMain
import com.dratavia.module.login.logInWithIssuedCode
import com.dratavia.startedFrom
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class SpecialLevelResultTest {
    @Test
    fun theKetLevelPickedInTheListSwitchesThePathToThatLevel() {
        BackendServer.start()
        logInWithIssuedCode("13900000117")
        BackendServer.openLevel(AppSession.getDrataviaId().toInt(), 2005)
        val controller = startMain()
        val main = controller.get()
        main.findViewById<RadioButton>(R.id.main_tab_ket).isChecked = true
        val ket = main.fragment<SpecialFragment>().requireView()
        val nodes = ket.findViewById<RecyclerView>(R.id.homeKetNode)
        // mapNotNull drops children without a lesson title view, so only lesson rows are compared.
        fun titles() = (0 until nodes.childCount).mapNotNull { nodes.getChildAt(it).findViewById<TextView>(R.id.homeKetItemLessonTitle)?.text?.toString() }
        eventually("the first KET level", seen = ::titles) { "KET Greetings" in titles() }

        ket.findViewById<View>(R.id.homeKetLevel).performClick()
        val pick = startedFrom(main, KetLevelActivity::class.java)!!
        // the app leaves for the list and comes back with the level picked there (as KetLevelActivity returns it)
        controller.pause()
        // The result arrives while the activity is paused, and nothing is checked until after the
        // resume below.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("level", 2005).putExtra("title", "KET Advanced"))
        controller.resume()
        eventually("the picked KET level", seen = { titles() to ket.findViewById<TextView>(R.id.homeKetLevel).text }) {
            // The list must equal exactly one title, so any node left from the first level keeps
            // the wait going.
            titles() == listOf("KET Travel") && ket.findViewById<TextView>(R.id.homeKetLevel).text == "KET Advanced"
        }
    }
}
