/*
 * Shows each loading failure as a toast of the text chinese() builds from it.
 */
package com.dratavia.abc.module.step

import com.dratavia.abc.extensions.toast
import com.dratavia.module.basic.extension.chinese

internal object ErrorLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.chinese().toast()
    }
}
