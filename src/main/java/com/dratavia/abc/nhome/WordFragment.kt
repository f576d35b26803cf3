/*
 * Each time it resumes, this web fragment finds the word page config whose level matches the
 * user's course level and passes that config's tab image to the parent activity.
 */
package com.dratavia.abc.nhome

import com.dratavia.core.AppSession
import com.dratavia.abc.web.WebFragment
import com.dratavia.module.basic.BasicState

class WordFragment : WebFragment() {

    override fun onResume() {
        super.onResume()
        // With no user or no course position the level is 0, and if no config matches, nothing is
        // passed.
        BasicState.majorResources.value?.wordPage?.levelConfigs?.find { it.level == AppSession.getUser()?.course_position?.level ?: 0 }
            ?.let { config ->
                config.tabImage?.let {
                    parentActivity?.onCurrentUrl(it)
                }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
