package com.dratavia.module.home.bean

//专修课路径相关css数据
data class MajorPathConfig(val level:Int,
                           val titleBackgroundColor:String,
                           val backgroundImage1:String,
                           val backgroundImage2:String,
                           val positionImage:String,
                           val levelTextColor:String)
