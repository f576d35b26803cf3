/*
 * Module entry bound to splash/application that ties push setup to the app lifecycle. It registers
 * activity callbacks in the main process, initializes the push library in createWhenConfirm, and
 * binds the user id as alias and the device id as tag on login.
 */
package com.dratavia.abc.module.splash

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.dratavia.core.AppSession
import com.dratavia.annotation.BindPath
import com.dratavia.module.basic.route.IApplication

@BindPath(name = "splash/application")
class SplashApplication : IApplication {

    override fun onCreate(context: Application, main: Boolean) {
        if (main) context.registerActivityLifecycleCallbacks(ActivityCallbacks())
    }

    companion object {
        /**
         * Starts true, and in this module only ActivityCallbacks sets it false.
         */
        var initialized = true
    }

    override fun createWhenConfirm(context: Application, main: Boolean) {
        JPushInterface.setDebugMode(AppSession.isDebug())
        JPushInterface.init(context)
    }

    override fun loginSuccess(applicationContext: Application, newUser: Boolean) {
        // Sequence numbers 0 and 1 tell the alias and tag operations apart in the push library's
        // result callbacks.
        JPushInterface.setAlias(applicationContext, 0, AppSession.getDrataviaId())
        JPushInterface.setTags(applicationContext, 1, setOf(AppSession.getDeviceId()))
    }

    override fun createWhenRestart() = Unit
}
