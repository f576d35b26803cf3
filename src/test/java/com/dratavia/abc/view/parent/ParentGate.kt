package com.dratavia.abc.view.parent

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dratavia.core.R
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Answers the gate's three written-out digits on its number pad, as an adult who reads them would (or a child who can't). */
fun ParentConfirmView.answer(right: Boolean) {
    val pad = findViewById<ViewGroup>(R.id.numberPadView)
    for (id in listOf(R.id.parent_1, R.id.parent_2, R.id.parent_3)) {
        val digit = "零壹贰叁肆伍陆柒捌玖".indexOf(findViewById<TextView>(id).text.toString())
        pad.getChildAt(if (right) digit else (digit + 1) % 10).performClick()
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** The gate on a shown view tree. */
fun View.gate(): ParentConfirmView = findViewById(R.id.eye_parent)
