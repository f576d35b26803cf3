package com.dratavia.module.basic

/**
 * basic module  调view 回调
 */
interface BasicViewCallback : BasicMarker {

    /**
     * 设置加载
     */
    fun setLoading(loading: Boolean)

    /*
    网络是否可用
     */
    fun isNetworkAvailable():Boolean

    /*
    页面是否可见 ---- 前后台切换 || 跳转正常页面等
     */
    fun isPageVisible():Boolean

    /**
     * 处理url
     */
    fun onCurrentUrl(url:String)
}
