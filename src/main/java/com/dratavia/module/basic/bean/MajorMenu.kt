package com.dratavia.module.basic.bean

/**
 * 底部导航栏tab
 */





data class MajorMenu(val tabImage:String)
