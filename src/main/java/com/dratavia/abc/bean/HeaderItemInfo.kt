package com.dratavia.abc.bean

/**
 * @param landscape true 横排，false 竖排
 */
data class HeaderItemInfo(
        var type: String? = null,       // header type
        var title: String? = null,      // 名称
        var more: Boolean = false,      // 是否显示更多
        var pageURL: String? = null,
        var toPage: Int = 0,            // 标记跳转到哪一页
        var landscape: Boolean = false,
        var cid: String? = null,        // 课程id
        var level: Int = 1               // 课程级别
)
