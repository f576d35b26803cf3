/*
 * Holds a titled group of lesson items with page target and level; only landscape and cid have
 * defaults.
 */
package com.dratavia.abc.bean

data class LessonGroupInfo(
        var title: String?,
        var type: String?,
        var pageURL: String?,
        var toPage: Int,
        var infos: List<LessonItemInfo>?,
        var landscape: Boolean = false,    //当前页面是否横屏处理
        var cid:String?=null,
        var level:Int,
        var residueCourseNum:Int
)
