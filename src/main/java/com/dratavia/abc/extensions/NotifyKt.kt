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

/**
 * Registers a saved image with the media store. onDone runs only if registration did not throw,
 * and any exception from onDone itself is only printed.
 */
fun Context.notifyGallery(file: File, onDone: (() -> Unit)?) {
    try{
        // Above Android 9 the image is inserted as a new row under Pictures. Older versions use
        // insertImage instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,file.name)
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE,"image/JPEG")
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures")
            contentValues.put(MediaStore.MediaColumns.DATA, file.absolutePath)
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
        } else {
            // insertImage returns a content URI string. Its DATA column is queried to get a file
            // path, so the scanner broadcast carries a file URI.
            MediaStore.Images.Media.insertImage(contentResolver, file.absolutePath, "${file.name}.jpg", null).let { srcUri ->
                val uri = try {
                    val dataColumn = arrayOf(MediaStore.Images.Media.DATA)
                    contentResolver.query(Uri.parse(srcUri), dataColumn, null, null, null)?.use { cursor ->
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA).also { cursor.moveToFirst() }.let {
                            Uri.fromFile(File(cursor.getString(it)))
                        }
                    }
                } catch (e: Throwable) {
                    // If the lookup throws, the original file's URI is broadcast instead.
                    e.printStackTrace()
                    Uri.fromFile(file)
                }
                sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        // Returning here means onDone is never called after a failure.
        return
    }
    try{
        onDone?.invoke()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

fun FragmentActivity.notifyCheck() {
    val notifyManagerCompat = NotificationManagerCompat.from(this)
    val notificationEnable = notifyManagerCompat.areNotificationsEnabled()
    if (!notificationEnable) {
        // Holds the time the user last declined. The check below waits 24*60*60*1000 = 86,400,000
        // ms, one day.
        val time = PreferenceHelper.getLong("notify_check")
        // ask again at most once a day
        if (System.currentTimeMillis() - time > 24 * 60 * 60 * 1000 && !isFinishing) {
            showConfirmDialog(title = "允许推送通知", message = "开启推送通知，能够及时收到步步ABC推送的消息。", confirm = "去设置", cancle = "取消") { index, dialog ->
                if (index == 0) {
                    PreferenceHelper.put("notify_check", System.currentTimeMillis())
                } else {
                    try {
                        val intent = Intent()
                        // From Android 8 the app's notification settings page is opened. Older
                        // versions open the app details screen. The app_package and app_uid extras
                        // are added in both cases.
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
                        // If that settings screen cannot be started, the app details screen is
                        // opened instead.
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
