/*
 * A broadcast receiver that turns system and app broadcasts into app state changes, download
 * control and in-process relays. Connectivity changes update the network type in AppSession and
 * are re-sent as the local network-change broadcast that BaseActivity listens for. Wired and
 * Bluetooth headset events set AppSettings.teacherMode. Download actions drive the DownloadManager
 * singleton. Several app actions are re-sent as local broadcasts.
 */
package com.dratavia.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.Logger
import com.dratavia.abc.extensions.sendLocalBroadcast
import com.dratavia.abc.utils.NetworkUtils
import com.dratavia.libdownload.DownloadManager

class GlobalBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.i("收到系统通知：${intent?.action}")
        // The log line runs before this check, so a null intent logs a null action.
        if (intent == null) return
        when (intent.action) {
            ConnectivityManager.CONNECTIVITY_ACTION -> {
                if (context == null) return

                val netName = NetworkUtils.getNetworkType(context)
                AppSession.setNetworkType(netName)

                // Connected if any entry is true, and an empty result counts as disconnected.
                val connected = NetworkUtils.getNetworkAvailability(context).any { it }
                val netIntent = Intent("com.dratavia.abc.huawei.net.changed")
                netIntent.putExtra("isConnect", connected)
                LocalBroadcastManager.getInstance(context).sendBroadcast(netIntent)
            }
            // Plugged only when a "state" extra exists and is non-zero, and a missing extra gives
            // false.
            AudioManager.ACTION_HEADSET_PLUG -> AppSettings.teacherMode = intent.hasExtra("state") && intent.getIntExtra("state", 0) != 0
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                // Any headset profile state other than disconnected (0) turns the mode on,
                // connecting included. getDefaultAdapter returns null on devices without
                // Bluetooth.
                AppSettings.teacherMode = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != 0
            }

            "com.dratavia.abc.huawei.download.resume" -> DownloadManager.getInstance().resume(intent.getStringExtra("url") ?: "")

            "com.dratavia.abc.huawei.download.pause" -> DownloadManager.getInstance().pause()

            "com.dratavia.abc.huawei.download.clear" -> DownloadManager.getInstance().stopAll()

            "com.dratavia.abc.huawei.download.cid" -> {
                // Re-sent in-process under the same action, and the cid value may be null if the
                // extra is missing.
                context?.sendLocalBroadcast("com.dratavia.abc.huawei.download.cid", "cid" to intent.getStringExtra("cid"))
            }

            "com.dratavia.module.basic.iam.incocos" -> {
                context?.sendLocalBroadcast("com.dratavia.module.basic.iam.incocos")
            }
            "com.dratavia.abc.huawei.cocos.duration" -> {
                // The duration is passed on as a string, with "0" when the extra is missing.
                context?.sendLocalBroadcast("com.dratavia.abc.huawei.cocos.duration", "duration" to intent.getLongExtra("duration", 0L).toString())
            }
            // Closing the system dialogs calls resume with an empty url.
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> DownloadManager.getInstance().resume("")
            "com.dratavia.module.basic.cocos.resume" -> {
                 context?.sendLocalBroadcast("com.dratavia.abc.huawei.eye.cancle")
            }
        }
    }
}
