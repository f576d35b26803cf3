/*
 * Adds two FragmentActivity helpers: a storage check that warns the user and offers to open a file
 * manager, and a factory for a loading dialog. checkFreeSpace returns true only when it has shown
 * the warning, so callers can stop their own flow. showTaotaoLoading returns the dialog it has
 * shown so callers can dismiss it later.
 */
package com.dratavia.abc.extensions

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.dratavia.abc.utils.StorageUtils
import com.dratavia.module.basic.R
import com.dratavia.module.basic.dialog.BaseDialog
import com.dratavia.module.basic.dialog.DrataviaDialog
import com.dratavia.module.basic.extension.showNormalDialog
import kotlinx.android.synthetic.main.basic_dialog_loading.*

fun FragmentActivity.checkFreeSpace(): Boolean {
    // 650 is passed unchanged to StorageUtils.hasSpaceFor; the event is sent and the dialog shown
    // only when that check fails.
    if (!StorageUtils.hasSpaceFor(650)) {
        sendMTAEvent("low_disk_show")
        showNormalDialog(msg = "手机的存储空间不足啦，为保证正常学习，建议您先清理手机，释放出500M以上空间。",
            confirmTitle = "清理手机",
            title = "存储空间不足",
            cancelTitle = "取消") {
            try {
                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The lower-cased manufacturer picks a file-manager component. An unmatched brand
                // falls back to an installed third-party explorer if packageExist finds it,
                // otherwise to a generic component name.
                val brand: String = Build.MANUFACTURER.toLowerCase()
                if (brand == "huawei") {
                    intent.component = ComponentName(
                        "com.huawei.hidisk",
                        "com.huawei.hidisk.filemanager.FileManager"
                    )
                } else if (brand == "oppo") {
                    intent.component =
                        ComponentName("com.coloros.filemanager", "com.coloros.filemanager.Main")
                } else if (brand == "xiaomi") {
                    intent.component = ComponentName(
                        "com.android.fileexplorer",
                        "com.android.fileexplorer.FileExplorerTabActivity"
                    )
                } else if (brand == "smartisan") {
                    intent.component = ComponentName(
                        "com.smartisanos.filemanager",
                        "com.smartisan.filemanager.MainActivity"
                    )
                } else if (brand == "meizu") {
                    intent.component = ComponentName(
                        "com.meizu.filemanager",
                        "com.meizu.flyme.filemanager.activity.HomeActivity"
                    )
                } else if (packageExist("com.estrongs.android.pop")) {
                    intent.component = ComponentName(
                        "com.estrongs.android.pop",
                        "com.estrongs.android.pop.view.FileExplorerActivity"
                    )
                } else {
                    intent.component = ComponentName(
                        "com.android.filemanager",
                        "com.android.filemanager.FileManagerActivity"
                    )
                }
                startActivity(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
                toast("请您退出应用后，点击文件管理应用进行操作。")
            }
        }
        return true
    }
    return false
}
/**
 * The loader, cancelable flag, delay and dismiss listener go straight to the DrataviaDialog
 * builder; the message text and animation are set inside the init-view callback.
 */
fun FragmentActivity.showTaotaoLoading(msg:String="加载中...",loader:(suspend ()->Unit)?=null,cancel:Boolean=false,delay:Long=0,
                                       onShown: (() -> Unit)?=null,
                                       onDismiss:(()->Unit)?=null):BaseDialog<*> =
    DrataviaDialog.Builder<Unit>(R.layout.basic_dialog_loading)
        .setInitView{_,drataviaDialog->
            drataviaDialog.basicLoadingMsg.text=msg
            (drataviaDialog.basicLoadingTaotao.drawable as AnimationDrawable).start()
            // Runs after the animation starts; the cast above throws if the layout's image is not
            // an AnimationDrawable.
            onShown?.invoke()
        }
        .setLoader(loader)
        .setCancelable(cancel)
        .setDismissListener { onDismiss?.invoke() }
        .setDelay(delay)
        .show(supportFragmentManager)
