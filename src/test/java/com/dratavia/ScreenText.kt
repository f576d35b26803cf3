package com.dratavia

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File

/** Leaves the text a person would see on the given windows in target/screens/NAME.txt. */
object ScreenText {
    fun save(name: String, vararg roots: View) {
        val lines = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) lines += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        roots.forEach(::walk)
        File("target/screens").apply { mkdirs() }.resolve("$name.txt").writeText(lines.joinToString("\n"))
    }
}
