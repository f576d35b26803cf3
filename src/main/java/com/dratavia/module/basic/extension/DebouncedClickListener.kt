/*
 * Debounces clicks by disabling the view, running the callback at once, and re-enabling the view
 * after a delay on the main thread.
 */
package com.dratavia.module.basic.extension

import android.view.View
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Disables the clicked view for [delayMillis] to swallow repeated clicks. */
class DebouncedClickListener(val delayMillis: Long, val clickListener: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        v.isEnabled = false
        // The re-enable runs in its own main-thread coroutine, so onClick returns at once and the
        // callback runs while the view is still disabled.
        MainScope().launch {
            delay(delayMillis)
            v.isEnabled = true
        }
        clickListener(v)
    }
}
