/*
 * Lists the devices supplied by DeviceViewModel and lets the user unbind one after a confirmation
 * dialog. Unbinding this device logs out and opens MainActivity with where set to to_home.
 * Unbinding another device removes its row and sets RESULT_OK. The screen also watches
 * BasicState.currentIndex so that an ended session leads to the login screen.
 */
package com.dratavia.abc.set.device

import android.app.Activity
import com.dratavia.core.AppSettings.api
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.annotation.BindPath
import com.dratavia.core.AppSession
import com.dratavia.core.R
import com.dratavia.abc.extensions.dimenInt
import com.dratavia.abc.extensions.openLogin
import com.dratavia.abc.extensions.statusView
import com.dratavia.abc.extensions.showTaotaoLoading
import com.dratavia.abc.extensions.toast
import com.dratavia.abc.nhome.MainActivity
import com.dratavia.module.basic.BaseActivity
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.itemDecoration
import com.dratavia.module.basic.extension.onClick
import com.dratavia.module.basic.extension.showTaotaoDialog
import com.dratavia.module.basic.extension.chinese

@BindPath(name = "app/device")
class DeviceManageActivity : BaseActivity<BaseViewModel>() {

    /**
     * Returns a DeviceViewModel, which the casts of viewModel further down rely on.
     */
    override fun createViewModel(): BaseViewModel {
        return provideViewModel()
    }

    fun provideViewModel() : DeviceViewModel {
        return ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_device_manage
    }

    override fun isTransparentNav(): Boolean {
        return true
    }

    override fun initView() {
        this.statusView(findViewById<View>(R.id.statusView))
        findViewById<RecyclerView>(R.id.deviceList).itemDecoration {
            rect, _, _ ->
                rect.bottom = dimenInt(if (AppSession.isPad()) R.dimen.pt_13 else R.dimen.pt_15)
        }
        findViewById<RecyclerView>(R.id.deviceList).adapter = DeviceAdapter {
            // The wording warns of logging out when the device is this one.
            this.showTaotaoDialog(if (it == AppSession.getDeviceId())"您确认解除这台设备的绑定并退出登录吗？"
            else "您确认解除这台设备的绑定吗？", 2) {
                this@DeviceManageActivity.showTaotaoLoading("正在解除绑定", {
                    try {
                        val result = api.unBindDevice(it)
                        // 200 is success and 499 is handled as an ended session. Any other code
                        // becomes a BasicException with the server message or a fallback, which
                        // the catch below shows as a toast.
                        when (result.code) {
                            200 -> {
                                result.data
                                if (it == AppSession.getDeviceId()) {
                                    AppSession.setLogin(false)
                                    startActivity(Intent(this@DeviceManageActivity, MainActivity::class.java).apply { putExtra("where", "to_home") })
                                } else {
                                    findViewById<RecyclerView>(R.id.deviceList).apply { (adapter as DeviceAdapter).apply { removeDevice(it) } }
                                    // Lets the caller know a device was unbound.
                                    setResult(Activity.RESULT_OK)
                                }
                            }
                            // Logs out only if still logged in; posting 0 makes the currentIndex
                            // observer at the end of initView open the login screen.
                            499 -> if (AppSession.isLogin()) {
                                AppSession.setLogin(false)
                                BasicState.currentIndex.postValue(0)
                            }
                            else -> throw BasicException(result.msg ?: "服务器异常")
                        }
                    } catch (e: Throwable) {
                        toast(e.chinese())
                    }
                })
            }
        }
        (viewModel as DeviceViewModel).devices.observe(this) {
            // Each emission replaces the whole adapter list.
            findViewById<RecyclerView>(R.id.deviceList).apply { (adapter as DeviceAdapter).apply { setDevices(it) } }
        }
        findViewById<ImageView>(R.id.deviceBack).apply { onClick { finish() } }
        (viewModel as DeviceViewModel).refreshDevices(window.decorView.rootView)
        BasicState.currentIndex.observe(this){ if (it == 0 && !AppSession.isLogin()) {
            // Moving the index to 1 first means the next emission fails the check, so one expiry
            // opens login once.
            BasicState.currentIndex.postValue(1)
            openLogin(tokenInvalid = true) { }
        } }
    }
}
