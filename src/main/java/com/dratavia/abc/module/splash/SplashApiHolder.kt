package com.dratavia.abc.module.splash

import com.dratavia.module.basic.Net

object SplashApiHolder {
    /**
     * Created once, on first access to this object, and shared by all callers.
     */
    val api = Net.basicRetrofit.create(SplashApi::class.java)
}
