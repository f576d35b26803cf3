package com.dratavia.abc.module.splash.bean

/**
 * Only pageUrl is nullable; cid is text, while unit and level are numeric.
 */
data class HuaweiLink(
        var toPage: Int,
        var pageUrl: String?,
        var landscape: Boolean, // 是否横屏显示， true: 横屏
        var voiceAuth: Boolean, // 是否允许语音
        var unit: Int,   // 单元id
        var level: Int,  // 级别id
        var cid: String // 课程id
)
