/*
 * Resets SplashApplication.initialized to false whenever any activity it is registered for stops.
 */
package com.dratavia.abc.module.splash

import android.app.Activity
import com.dratavia.module.basic.application.ActivityLifecycleAdapter

class ActivityCallbacks : ActivityLifecycleAdapter() {
    override fun onActivityStopped(activity: Activity?) {
        SplashApplication.initialized = false
    }
}
