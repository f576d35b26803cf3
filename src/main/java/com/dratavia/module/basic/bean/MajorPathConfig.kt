package com.dratavia.module.basic.bean

/**
 * 本地专业的时间轴当前等级的配置
 */


data class MajorPathConfig(
        val level: Int,
        val titleBackgroundColor: String,
        val backgroundImage1:String,
        val backgroundImage2:String,
        val backgroundImage3:String?,
        val positionImage: String,
        val levelTextColor:String,
        val menuTheme: MajorMenu,
        val backgroundColor: String?
)
