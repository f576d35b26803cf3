package com.dratavia.abc.bean

/**
 *菜单条目
 */
data class CourseItem(var icon: String?,//菜单图标
                      var text: String?,//菜单文字
                      var type: String?,//菜单类型
                      var url: String?,//菜单跳转链接
                      var landscape: Boolean?,//是否启用横屏
                      var open: Boolean?)
