/*
 * Implements every activity lifecycle callback as an empty method, so a subclass overrides only
 * the callbacks it needs.
 */
package com.dratavia.module.basic.application

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Abstract, so it is used only through a subclass, as BaseApplication does with an anonymous
 * object that overrides just create and destroy.
 */
abstract class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity?) {

    }

    override fun onActivityResumed(activity: Activity?) {
    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityDestroyed(activity: Activity?) {
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onActivityStopped(activity: Activity?) {

    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

    }
}
