/*
 * Reports a lesson pop-up action to EventTracker with its ad id and url, only when the ad id
 * passes the check, launched in the owner's lifecycle scope.
 */
package com.dratavia.module.home.bean

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dratavia.abc.extensions.isNotEmpty
import com.dratavia.module.basic.EventTracker
import kotlinx.coroutines.launch

fun LessonPopUp.pbTrace(lifecycle: LifecycleOwner, action: String) {
    if (adId.isNotEmpty()) {
        lifecycle.lifecycleScope.launch {
            EventTracker.trace(action, adId ?: "", url)
        }
    }
}
