package com.dratavia.abc.bean

/**
 *学生当前课程位置
 */
data class CoursePosition(var level: Int?,//册
                          var unit: Int,//单元
                          var lesson: Int)//课
