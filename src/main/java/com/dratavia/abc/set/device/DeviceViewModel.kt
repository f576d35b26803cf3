/*
 * Loads the device list from AppSettings.api and publishes it through the devices LiveData,
 * running the request inside netLoading on the given view.
 */
package com.dratavia.abc.set.device

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import com.dratavia.core.AppSession
import com.dratavia.core.AppSettings
import com.dratavia.abc.bean.Device
import com.dratavia.module.basic.BaseViewModel
import com.dratavia.module.basic.BasicState
import com.dratavia.module.basic.extension.BasicException
import com.dratavia.module.basic.extension.netLoading

class DeviceViewModel : BaseViewModel() {

    val devices = MutableLiveData<List<Device>>()

    fun refreshDevices(ui: View?) {
        (ui as? ViewGroup)?.let { group ->
            group.netLoading(
                backgroundColor = Color.parseColor("#F7F8FB")
            ) {
                val result = AppSettings.api.getDevices()
                when (result.code) {
                    200 -> {
                        // postValue allows setting from a background thread; a null data leaves
                        // devices holding null.
                        devices.postValue(result.data?.deviceVOS)
                    }
                    499 -> {
                        // The guard makes repeated 499 replies after logout do nothing.
                        if (AppSession.isLogin()) {
                            AppSession.setLogin(false)
                            BasicState.currentIndex.postValue(0)
                        }
                    }
                    else -> {
                        // Any other code is raised inside the netLoading block as a BasicException
                        // with the server message or a fixed fallback text.
                        throw BasicException(result.msg ?: "服务器异常")
                    }
                }
            }
        }
    }

}
