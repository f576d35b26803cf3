/*
 * Extension helpers for a FragmentActivity or Fragment that show two styles of confirmation
 * dialog, request runtime permissions, route a ClickTopage to a screen, check for a process and
 * hide the soft keyboard. The dialog helpers fill a DrataviaDialog.Builder layout inside
 * setInitView and wire each button to dismiss the dialog and invoke an optional callback. The
 * permission helpers pass each permission and its rationale text to PermissionX.requestItems and
 * branch on the Boolean it reports. The functions share no state.
 */
package com.dratavia.module.basic.extension

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dratavia.abc.extensions.dimen
import com.dratavia.abc.extensions.openWebActivity
import com.dratavia.abc.extensions.startRouteActivity
import com.dratavia.module.basic.R
import com.dratavia.module.basic.activity.PermissionX
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.bean.ClickTopage
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.dialog.DrataviaDialog
import kotlinx.android.synthetic.main.basic_dialog_normal.*
import kotlinx.android.synthetic.main.basic_dialog_taotao.*

/**
 * 普通弹窗
 * msg 内容
 * confirmTitle 确定
 * title 标题
 * cancelTitle 取消
 */
fun buildNormalDialog(msg: String, confirmTitle: String, title: String? = null, cancelTitle: String? = null, cancelCallback: (() -> Unit)? = null, confirmCallback: (() -> Unit)? = null): BaseDialog<*> =
    DrataviaDialog.Builder<String>(R.layout.basic_dialog_normal)
        .setInitView { _, dialog ->
            val bgColor = BaseApplication.context.dimen(R.dimen.pt_20)
            // The pt_20 dimension is passed to roundBac together with white as the dialog
            // background.
            dialog.basicDialogNormal.roundBac("#ffffff", bgColor)
            // Only a null cancelTitle hides the cancel group, so an empty string still shows an
            // empty cancel button, unlike showTaotaoDialog.
            if (cancelTitle == null) {
                dialog.basicDialogNormal_group.GONE()
            } else {
                dialog.basicDialogNormal_cancle.text = cancelTitle
                dialog.basicDialogNormal_cancle.setOnClickListener {
                    dialog.dismiss()
                    cancelCallback?.invoke()
                }
            }
            // Both buttons dismiss before running their callback, so a callback that opens another
            // dialog runs after this one is closed.
            dialog.basicDialogNormal_confirm.text = confirmTitle
            dialog.basicDialogNormal_confirm.setOnClickListener {
                dialog.dismiss()
                confirmCallback?.invoke()
            }
            if (title == null) {
                dialog.basicDialogNormal_title.GONE()
            } else {
                dialog.basicDialogNormal_title.text = title
            }
            dialog.basicDialogNormal_msg.text = msg
        }.build()

/**
 * Builds the dialog through buildNormalDialog and shows it with showSafely on the activity's
 * supportFragmentManager.
 */
fun FragmentActivity.showNormalDialog(msg: String, confirmTitle: String, title: String? = null,
                                      cancelTitle: String? = null, cancelCallback: (() -> Unit)? = null, confirmCallback: (() -> Unit)? = null) {
    buildNormalDialog(msg, confirmTitle, title, cancelTitle, cancelCallback, confirmCallback)
        .showSafely(this.supportFragmentManager)
}


/**
 * 陶陶弹窗
 * msg 内容
 * type 类型
 * cancelText 取消按钮 为空不显示
 * confirmTitle 确定按钮
 */
fun FragmentActivity.showTaotaoDialog(msg: String, type: Int = 1, cancelText: String? = "取消", confirmTitle: String = "确定",
                                      cancelCallback: (() -> Unit)? = null, confirmCallback: (() -> Unit)? = null) {
    // The msg seen inside setInitView is the builder's data from setData(msg) further down, and it
    // shadows the function parameter.
    DrataviaDialog.Builder<String>(R.layout.basic_dialog_taotao)
        .setInitView { msg, dialog ->
            dialog.basicDialogTotaoMsg.text = msg
            // Only type 1 selects the first image, and any other value, such as 0 or 3, falls back
            // to the second.
            dialog.basicDialogTotaoImage.setImageResource(if (type == 1) R.drawable.basic_icon_taotao_1 else R.drawable.basic_icon_taotao_2)
            // A null or empty cancelText hides both the cancel button and its divider line,
            // leaving only the confirm button.
            if (cancelText.isNullOrEmpty()) {
                dialog.basicDialogTotaoCancel.GONE()
                dialog.basicDialogTotaoLine.GONE()
            } else {
                dialog.basicDialogTotaoCancel.text = cancelText
                // Here the callback runs before dismissAllowingStateLoss, the reverse of the order
                // in buildNormalDialog.
                dialog.basicDialogTotaoCancel.onClick {
                    cancelCallback?.invoke()
                    dialog.dismissAllowingStateLoss()
                }

            }
            dialog.basicDialogTotaoConfirm.text = confirmTitle
            dialog.basicDialogTotaoConfirm.onClick {
                confirmCallback?.invoke()
                dialog.dismissAllowingStateLoss()
            }
        }.setData(msg).show(this.supportFragmentManager)
}

/**
 * 检查权限，写，录音，相机
 */
fun FragmentActivity.checkAllPermission(cancelCallback: (() -> Unit)? = null, cross: () -> Unit) {
    // Requests storage, microphone and camera together, each with its own description and content
    // strings joined by a newline.
    PermissionX.requestItems(
        this,
        arrayOf(
            PermissionX.PermissionObj(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                getString(R.string.permission_write_des) + "\n" + getString(R.string.permission_write_content)
            ),
            PermissionX.PermissionObj(
                Manifest.permission.RECORD_AUDIO,
                getString(R.string.permission_mic_des) + "\n" + getString(R.string.permission_mic_content)
            ),
            PermissionX.PermissionObj(
                Manifest.permission.CAMERA,
                getString(R.string.permission_camera_des) + "\n" + getString(R.string.permission_camera_content)
            )
        )
    ) {
        // A single Boolean decides the outcome, so cross runs only when requestItems reports true
        // for the whole request.
        if (it) cross.invoke() else cancelCallback?.invoke()
    }
}

/**
 * 检查权限，录音
 */
fun FragmentActivity.checkMicPermission(msg: String = getString(R.string.permission_mic_des) + "\n" + getString(R.string.permission_mic_content), cross: () -> Unit) {
    // A false result is ignored, so the caller gets no callback when the microphone permission is
    // refused.
    PermissionX.requestItems(
        this,
        arrayOf(
            PermissionX.PermissionObj(Manifest.permission.RECORD_AUDIO, msg)
        )
    ) {
        if (it) cross.invoke()
    }
}


/**
 * Fragment variant of the microphone check, using the same defaults and the same silent handling
 * of a refusal.
 */
fun Fragment.checkMicPermission(msg: String = getString(R.string.permission_mic_des) + "\n" + getString(R.string.permission_mic_content), cross: () -> Unit) {
    PermissionX.requestItems(
        this,
        arrayOf(
            PermissionX.PermissionObj(Manifest.permission.RECORD_AUDIO, msg)
        )
    ) {
        if (it) cross.invoke()
    }
}

/**
 * 检查权限，相机
 */
fun FragmentActivity.checkCameraPermission(msg: String = getString(R.string.permission_camera_des) + "\n" + getString(R.string.permission_camera_content), denied: (() -> Unit)? = null, cross: () -> Unit) {
    // Unlike the microphone check, a refusal is passed to the optional denied callback.
    PermissionX.requestItems(
        this,
        arrayOf(
            PermissionX.PermissionObj(Manifest.permission.CAMERA, msg)
        )
    ) {
        if (it) cross.invoke() else denied?.invoke()
    }
}

/**
 * Fragment variant of the camera check, which passes this Fragment to requestItems.
 */
fun Fragment.checkCameraPermission(msg: String = getString(R.string.permission_camera_des) + "\n" + getString(R.string.permission_camera_content), denied: (() -> Unit)? = null, cross: () -> Unit) {
    PermissionX.requestItems(
        this,
        arrayOf(
            PermissionX.PermissionObj(Manifest.permission.CAMERA, msg)
        )
    ) {
        if (it) cross.invoke() else denied?.invoke()
    }
}

/**
 * 检查权限，存储空间
 */
fun FragmentActivity.checkWritePermission(msg: String = getString(R.string.permission_write_des) + "\n" + getString(R.string.permission_write_content), denied: (() -> Unit)? = null, cross: () -> Unit) {
    // Same pattern as the camera check, applied to WRITE_EXTERNAL_STORAGE.
    PermissionX.requestItems(
        this,
        arrayOf(
            PermissionX.PermissionObj(Manifest.permission.WRITE_EXTERNAL_STORAGE, msg)
        )
    ) {
        if (it) cross.invoke() else denied?.invoke()
    }
}

/**
 * 点击事件跳转
 */
fun FragmentActivity.dispatchClickTopage(clickTopage: ClickTopage) {
    // Type values not listed here, such as 3, match no branch and do nothing. Types 0 and 4 to 7
    // all open app/main and differ only in the "where" extra.
    when (clickTopage.type) {
        0 -> this.startRouteActivity("app/main", "where" to "to_path")
        1 -> {
            // Type 1 opens step/step only when cid is non-empty and level is non-null, and
            // otherwise it does nothing.
            if (!clickTopage.cid.isNullOrEmpty() && clickTopage.level != null) {
                this.startRouteActivity(
                    "step/step", "cid" to clickTopage.cid, "level" to clickTopage.level)
            }
        }

        2 -> {
            // Type 2 needs a non-null url, because the !! operator throws a NullPointerException
            // for null.
            val url = clickTopage.url!!
            this.openWebActivity(url, clickTopage.isLandscape)
        }

        4 -> this.startRouteActivity("app/main", "where" to "to_course")
        5 -> this.startRouteActivity("app/main", "where" to "to_mine")
        6 -> this.startRouteActivity("app/main", "where" to "to_home")
        7 -> this.startRouteActivity("app/main", "where" to "to_book")
    }
}

/**
 * 判断cocos进程是否有
 */
fun Activity.hasCocosProcess(): Boolean {
    // Reports whether a running process named after this package with the ":course" suffix exists,
    // for example "com.example.app:course".
    val activityManager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    var isExist = false
    val packageName = applicationInfo.packageName
    try {
        /**
         * 返回正在运行的进程列表
         */
        val infos = activityManager.runningAppProcesses
        // runningAppProcesses can be null. The !! exception is then caught below, and the method
        // returns false.
        for (p in infos!!) {
            // An exact name match is required, and the loop stops at the first hit.
            if (p.processName == "$packageName:course") {
                isExist = true
                break
            }
        }
    } catch (e: Exception) {
        // Any exception leaves isExist false, so a failure reads as "no process".
        e.printStackTrace()
    }
    return isExist
}

fun FragmentActivity.closeInputBoard() {
    //获取InputMethodManager，隐藏软键盘
    val im = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the decor view's window token, so the keyboard is hidden no matter which view has
    // focus. Flag 0 applies no extra hide conditions.
    im.hideSoftInputFromWindow(this@closeInputBoard.window.decorView.windowToken, 0)
}
