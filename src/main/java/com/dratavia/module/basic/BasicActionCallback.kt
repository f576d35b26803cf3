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
     * Requests the pop-ups of the page named pageName.
     */
    fun requestPagePopUps(pageName:String)

    /**
     * Opens the level selection; onSelected receives the chosen level.
     */

    fun selectLevel(onSelected:(Int)-> Unit)

    fun onTestEntryTap()
}
