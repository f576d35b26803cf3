/*
 * Starts LoginActivity after storing the listener and mode in the activity's companion, which
 * initView reads. The values are static, so a later open overwrites them.
 */
package com.dratavia.module.login

import android.app.Activity
import android.content.Intent
import com.dratavia.module.basic.FlagListener

/**
 * Route "login/login": opened by reflection (abc/extensions/RouteExtensionsKt) through [open].
 */
object Login {

    @JvmStatic
    fun open(activity: Activity, isShowWeChatLogin: Boolean, isShowPasswordLogin: Boolean, isShowPatriarch: Boolean,
             openAppLinks: Boolean, isUcLogin: Boolean, listener: FlagListener) {
        LoginActivity.listener = listener
        LoginActivity.isBypass = isShowWeChatLogin
        LoginActivity.loginType = 0
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }
}
