/*
 * Inflates every layout file found in the app's res layout folders against an AppCompat activity
 * with AppTheme. Each layout that throws adds one failure line, so a single run reports all broken
 * layouts at once.
 */
package com.dratavia.abc

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.dratavia.abc.huawei.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LayoutInflationTest {
    @Test
    fun everyLayoutOfTheAppInflates() {
        val res = File(System.getProperty("user.dir"), "../src/main/res")
        // Maps each layout file name to whether its text contains a merge tag; a merge layout
        // needs a root to attach to, so this flag is passed as attachToRoot.
        val own = res.listFiles { f -> f.name.startsWith("layout") }!!.flatMap { it.listFiles()!!.toList() }
            .associate { it.nameWithoutExtension to it.readText().contains("<merge") }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val inflater = LayoutInflater.from(activity)
        val fields = R.layout::class.java.fields.filter { it.name in own }
        // Every layout file must have a matching R.layout field, so a file without a field fails
        // here instead of being skipped.
        assertEquals(own.keys, fields.map { it.name }.toSet())
        val failed = fields.mapNotNull { field ->
            try {
                inflater.inflate(field.getInt(null), FrameLayout(activity), own.getValue(field.name))
                null
            } catch (e: Throwable) {
                // Reports the innermost cause, which names the real error rather than the
                // inflation wrapper around it.
                generateSequence(e) { it.cause }.last().let { "${field.name}: $it" }
            }
        }
        println("${fields.size} layouts inflated, ${failed.size} failed")
        assertEquals("${failed.size} of ${own.size} layouts fail:\n" + failed.joinToString("\n"), emptyList<String>(), failed)
    }
}
