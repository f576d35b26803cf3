/*
 * Declares the title, back-button and loading callbacks that X5WebActivity implements for its web
 * page.
 */
package com.dratavia.abc.web

import com.dratavia.module.basic.BasicMarker

interface X5WebView : BasicMarker {
    fun showLoading()

    fun showBackButton()

    fun hideLoading()

    fun restoreBackButton()

    fun hideBackButton()

    /***
     * 获取当前 WebView url
     */
    fun onCurrentUrl(url: String)

    /**
     * 设置顶部标题
     */
    fun setTitleText(title: String?)
}
