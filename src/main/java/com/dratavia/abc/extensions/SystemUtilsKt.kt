/*
 * Gathers Activity and Context helpers for hiding the keyboard, opening this app's listing in an
 * app store, showing a standard confirm dialog and raising media volume. toAppStore chooses a
 * store by checking manufacturer against romBrands. For each brand it knows, it delegates to
 * goTomarket or a direct store launch; otherwise it falls back to one third-party store package,
 * but only if packageExist finds it. canOpenAppStore checks the same two conditions without
 * launching anything. The dialog and volume helpers are independent of the store logic.
 */
@file:JvmName("SystemUtilsKt")

package com.dratavia.abc.extensions

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.IBinder
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentActivity

import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.core.SuperDialog
import com.dratavia.core.AppSettings.manufacturer
import com.dratavia.core.AppSettings.romBrands

@Suppress("SpellCheckingInspection")
fun FragmentActivity.closeInputBoard(token: IBinder? = null) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(token, 0) //强制隐藏键盘
}

/**
 * Returns true only when an activity start succeeds. A brand that is in romBrands but has no case
 * here gives false without trying anything.
 */
fun Context.toAppStore(): Boolean {
    return if (romBrands.contains(manufacturer)) {
        when(manufacturer) {
            "huawei" -> goTomarket("com.huawei.appmarket")
            "meizu" -> goTomarket("com.meizu.mstore")
            "xiaomi" -> goTomarket("com.xiaomi.market")
            "oppo" -> goTomarket("com.oppo.market")
            "vivo" -> goTomarket("com.bbk.appstore")
            "lenovo" -> goTomarket("com.lenovo.leos.appstore")
            "samsung" -> try {
                        // This brand uses a web-style detail url for this package, pinned to the
                        // store's main activity so that a browser does not handle it.
                        val uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=$packageName")
                        startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
                            setClassName("com.sec.android.app.samsungapps",
                                    "com.sec.android.app.samsungapps.Main")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                        true
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        false
                    }
            else -> false
        }
    } else {
       // Outside the listed brands, the fallback store is tried only if packageExist finds it
       // installed.
       if (packageExist("com.tencent.android.qqdownloader")) {
            goTomarket("com.tencent.android.qqdownloader")
        } else {
            false
        }
    }
}

fun Context.goTomarket(marketPack: String, drataviaPack: String = packageName): Boolean {
    return try {
        val uri: Uri = Uri.parse("market://details?id=$drataviaPack")
        startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage(marketPack)
        })
        true
    } catch (throwable: Throwable) {
        throwable.printStackTrace()
        false
    }
}

/**
 * Can be true where toAppStore still returns false, for example a listed brand with no case in its
 * when, or a store start that fails.
 */
fun Context.canOpenAppStore(): Boolean {
    return romBrands.contains(manufacturer) || packageExist("com.tencent.android.qqdownloader")
}

fun FragmentActivity.showDialog(msg: String,
                                confirmTitle: String,
                                title: String? = null,
                                cancelTitle: String? = null,
                                onCancelClick: (() -> Unit)? = null,
                                onConfirmClick: (() -> Unit)? = null): SuperDialog {
    // Builds a dialog from dialog_normal that back and outside taps cannot dismiss; each button
    // dismisses before running its callback. A null cancelTitle hides the whole cancel group, and
    // a null title hides the title view. fragment.view must be non-null inside setInitView.
    return SuperDialog.Builder(this)
            .setStyleRes(R.layout.dialog_normal)
            .setCancelable(false)
            .setInitView { fragment, dialog ->
                if (cancelTitle == null) {
                    fragment.view!!.findViewById<Group>(R.id.dialog_normal_group).gone()
                } else {
                    fragment.view!!.findViewById<TextView>(R.id.dialog_normal_cancle).apply {
                        text = cancelTitle
                        setOnClickListener {
                            dialog?.dismiss()
                            onCancelClick?.invoke()
                        }
                    }

                }
                fragment.view!!.findViewById<TextView>(R.id.dialog_normal_confirm).apply {
                    text = confirmTitle
                    setOnClickListener {
                        dialog?.dismiss()
                        onConfirmClick?.invoke()
                    }
                }
                if (title == null) {
                    fragment.view!!.findViewById<TextView>(R.id.dialog_normal_title).gone()
                } else {
                    fragment.view!!.findViewById<TextView>(R.id.dialog_normal_title).text = title
                }
                fragment.view!!.findViewById<TextView>(R.id.dialog_normal_msg).text = msg
            }
            .show()
}

fun Context.setStreamVolume(volume: Float = 0.5f) {
    // The volume is left untouched for this channel or in debug mode.
    if (AppSession.getChannel() == "7928" || AppSession.isDebug()) {
        return
    }
    try {
        val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxValue: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        var volumeValue: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Only ever raises the level: with max 15 and volume 0.5 the floor is 7, so a current
        // level of 4 becomes 7 and a current level of 10 stays 10. Failures from the audio service
        // are ignored.
        volumeValue = volumeValue.coerceAtLeast((volume * maxValue).toInt())
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeValue, 0)
    } catch (_: Throwable) {
    }
}
