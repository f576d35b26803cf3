/*
 * Stores each on/off value it receives in AppSettings.lessonSelected.
 */
package com.dratavia.abc.nhome

import com.dratavia.core.AppSettings
import io.reactivex.functions.Consumer

object JumpTeacherSwitchListener : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        AppSettings.lessonSelected = t
    }
}
