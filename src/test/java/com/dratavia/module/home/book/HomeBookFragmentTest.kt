/*
 * On a landscape pad configuration, the expand tab's picture-book tile opens ShellActivity hosting
 * HomeBookFragment. The library first shows three level-A books, two type buttons and the "Level
 * A" label. Choosing "Level B" in the level dialog refills the same RecyclerView with two books
 * and updates the label. Each wait polls with no step between checks.
 */
package com.dratavia.module.home.book

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.eventually
import com.dratavia.module.basic.activity.ShellActivity
import com.dratavia.module.home.R
import com.dratavia.module.home.expand.ExpendFragment
import com.dratavia.module.home.mainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class HomeBookFragmentTest {
    @Test
    fun thePadLibraryListsTheBooksOfALevelChosenInTheLevelDialog() {
        val main = mainScreen()
        main.findViewById<View>(com.dratavia.core.R.id.main_tab_expend).performClick()
        // eventually keeps polling while the block returns null and hands back the first non-null
        // value, here the page's view.
        val expend = eventually("the pad expand page", stepMs = 0) { main.supportFragmentManager.fragments.filterIsInstance<ExpendFragment>().firstOrNull()?.view }
        // the pad's extension cards: the picture-book card's image goes to the book tile
        eventually("the book tile's picture", stepMs = 0) { expend.findViewById<ImageView>(R.id.homeExpendBook).drawable }
        // Drains intents started earlier, so the next one read is the tile's.
        while (shadowOf(main).nextStartedActivity != null) Unit
        expend.findViewById<View>(R.id.homeExpendBook).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ShellActivity::class.java.name, started.component!!.className)

        // The shell is built from the captured intent, so it gets the extras the tile sent.
        val shell = Robolectric.buildActivity(ShellActivity::class.java, started).setup().get()
        val fragment = shell.supportFragmentManager.fragments.filterIsInstance<HomeBookFragment>().single()
        val library = fragment.requireView()
        val shelf = library.findViewById<RecyclerView>(R.id.homeBookRV)
        // takeIf turns any count other than 3 into null, which keeps the poll going.
        eventually("the level-A books", stepMs = 0) { shelf.adapter!!.itemCount.takeIf { it == 3 } }
        val types = library.findViewById<RadioGroup>(R.id.homeBookRG)
        // The type buttons are read as the group's children, in order.
        assertEquals(listOf("Stories", "Science"), (0 until types.childCount).map { (types.getChildAt(it) as TextView).text.toString() })
        assertEquals("Level A", library.findViewById<TextView>(R.id.homeBookLevel).text.toString())

        library.findViewById<View>(R.id.homeBookLevel).performClick()
        val dialog = eventually("the level dialog", stepMs = 0) {
            fragment.childFragmentManager.fragments.filterIsInstance<HomeBookLevelDialog>().firstOrNull()?.view
        }
        // The level row is picked by its text rather than its index.
        val rows = dialog.findViewById<android.view.ViewGroup>(R.id.homeBookDialogContent)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { (it as? TextView)?.text == "Level B" }.performClick()
        // The same shelf adapter is refilled with two books, with no new list view.
        eventually("the level-B books", stepMs = 0) { shelf.adapter!!.itemCount.takeIf { it == 2 } }
        assertEquals("Level B", library.findViewById<TextView>(R.id.homeBookLevel).text.toString())
    }
}
