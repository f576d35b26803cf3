/*
 * Holds module-wide shared state: two LiveData values that observers can watch, and a camera
 * switch kept in preferences.
 */
package com.dratavia.module.basic

import androidx.lifecycle.MutableLiveData
import com.dratavia.abc.utils.PreferenceHelper
import com.dratavia.module.basic.bean.MajorResources

/*
 * basic module 共伏状态
 */

object BasicState {

val majorResources = MutableLiveData<MajorResources>()

val currentIndex = MutableLiveData<Int>(-1)
private const val KEY_OPEN_CAMERA = "setOpenCamera"

/**
 * 相机是否启用
 * 从sp获取上次开关切换状态，默认启用
 */
var openCamera = PreferenceHelper.getBoolean(KEY_OPEN_CAMERA, true)
    set(value) {
        // Updates memory first, then persists, so the choice survives restarts.
        field = value
        PreferenceHelper.putBoolean(KEY_OPEN_CAMERA, value)
    }
}
