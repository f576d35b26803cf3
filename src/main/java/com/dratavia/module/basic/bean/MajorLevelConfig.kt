package com.dratavia.module.basic.bean

/**
 * 本地专业时间线的配置
 */



data class MajorLevelConfig(
        val level: Int,
        val backgroundImage:String,
        val cardBackgroundImage:String,
        val cardMiddleImage:String,
        val cardBottomImage:String,
        val backgroundColor:String?
)
