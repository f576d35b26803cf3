/*
 * Callbacks through which SettingPresenter hands the settings page result and the loaded user to
 * its view.
 */
package com.dratavia.abc.set

import com.dratavia.core.Marker
import com.dratavia.abc.bean.NetResult
import com.dratavia.abc.bean.SettingInfo
import com.dratavia.abc.bean.User

interface SettingView2 : Marker {
    fun onSettingLoaded(result: NetResult<SettingInfo>)
    fun onUserLoaded(user: User)
}
