/*
 * When notifications are off for the app, offers to open the system settings for them. The prompt
 * is rate-limited by a timestamp stored under "notify_check" in PreferenceHelper. Only the cancel
 * choice writes that timestamp, so after a cancel the prompt stays away for a day, while choosing
 * settings lets it show again on the next call. The settings intent depends on the API level, with
 * a fallback to the app details page.
 */
package com.dratavia.abc.extensions

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity
import com.dratavia.abc.utils.PreferenceHelper
import java.io.File

fun FragmentActivity.notifyCheck() {
    val notifyManagerCompat = NotificationManagerCompat.from(this)
    val notificationEnable = notifyManagerCompat.areNotificationsEnabled()
    if (!notificationEnable) {
        val time = PreferenceHelper.getLong("notify_check")
        // ask again at most once a day
        if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000 && !isFinishing) {
            showConfirmDialog(title = "允许推送通知", message = "开启推送通知，能够及时收到步步ABC推送的消息。", confirm = "去设置", cancle = "取消") { index, dialog ->
                if (index == 0) {
                    PreferenceHelper.putLong("notify_check", System.currentTimeMillis())
                } else {
                    try {
                        val intent = Intent()
                        // From Android O (API 26) the app's notification settings screen is
                        // opened; older versions get the app details screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                            intent.putExtra("android.provider.extra.CHANNEL_ID", applicationInfo.uid)
                        } else {
                            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:$packageName")
                        }
                        intent.putExtra("app_package", packageName)
                        intent.putExtra("app_uid", applicationInfo.uid)
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        val intent = Intent()
                        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                        intent.data = Uri.fromParts("package", packageName, null)
                        startActivity(intent)
                    }
                }
                dialog?.dismiss()
            }
        }
    }

}
