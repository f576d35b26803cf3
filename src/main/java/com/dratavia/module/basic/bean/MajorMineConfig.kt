package com.dratavia.module.basic.bean

/**
 * 本地专业“我的”页面配置
 */



data class MajorMineConfig(
        val level: Int,
        val backgroundColor:String,
        val dateBackgroundColor:String
)
