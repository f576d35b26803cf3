package com.dratavia

import android.view.View
import java.io.File

/** Leaves the text a person would see on the given windows in target/screens/NAME.txt. */
object ScreenText {
    fun save(name: String, vararg roots: View) {
        File("target/screens").apply { mkdirs() }.resolve("$name.txt").writeText(roots.flatMap { it.shownTexts() }.joinToString("\n"))
    }
}
