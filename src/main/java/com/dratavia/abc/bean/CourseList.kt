package com.dratavia.abc.bean

/**
 *课程列表
 */
data class CourseList(var levels: Int,//等级数
                      var lessons: MutableList<IntArray>,//册课是否解锁
                      var code: Int,//标识码
                      var units: MutableList<Int>,//此册单元列表
                      var msg: String?)//描述
