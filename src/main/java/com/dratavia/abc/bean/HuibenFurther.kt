package com.dratavia.abc.bean

/**
 * 首页 绘本延伸
 */
data class HuibenFurther(
        var pageURL: String,
        var landscape: Boolean
)
