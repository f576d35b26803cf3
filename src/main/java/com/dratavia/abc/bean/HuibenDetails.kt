package com.dratavia.abc.bean

/**
 * 绘本列表
 */
data class HuibenDetails(
        var bookid: String?,
        var picURL: String?,
        var pageURL: String,
        var category: String?,
        var type: String?,
        var level: String,
        var landscape: Boolean
)
