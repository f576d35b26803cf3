package com.dratavia.module.basic

import com.dratavia.module.basic.bean.ClickAction
import com.dratavia.module.basic.bean.ClickTopage

/**
 * basic module  调activity 回调
 */
interface BasicActionCallback : BasicMarker {

    /*
        跳转topage
     */
    fun handleClickToPage(topage:ClickTopage)

    /*
    点击行为
     */
    fun handleClickAction(action: ClickAction)

    /**
     * 处理url
     */
    fun onCurrentUrl(url:String)

    /**
     * Toast通知
     */
    fun showToast(msg:String)

    /**
     * 进度条监听
     */

    fun setProgressListener(listener:(Int)-> Unit)

    fun refresh()
}
