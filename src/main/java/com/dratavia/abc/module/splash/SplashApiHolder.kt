/*
 * Creates one SplashApi from EventTracker's Retrofit on first access to this object.
 */
package com.dratavia.abc.module.splash

import com.dratavia.module.basic.EventTracker

object SplashApiHolder {
    val api = EventTracker.retrofit.create(SplashApi::class.java)
}
