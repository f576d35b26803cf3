/*
 * When the user opens a push notification, starts SplashActivity in a new task and passes the
 * notification's extras under push_extra.
 */
package com.dratavia.abc.module.splash

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

class PushReceiver : JPushMessageReceiver() {
    override fun onNotifyMessageOpened(p0: Context?, message: NotificationMessage?) {
        p0?.apply {
            startActivity(Intent().apply {
                // A receiver context is not an activity, so the start needs
                // FLAG_ACTIVITY_NEW_TASK.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                component = ComponentName(p0!!, SplashActivity::class.java)
                putExtra("push_extra", message?.notificationExtras)
            })
        }
    }
}
