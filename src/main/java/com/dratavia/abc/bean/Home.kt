/*
 * Holds home data: two link prefixes, a result code, the item list and month-card settings, with
 * every field declared non-null.
 */
package com.dratavia.abc.bean

data class Home(var lesson_prefix: String,     // 跳转页面lessonID缺省地址
                var homework_prefix: String,   // 跳转页面作业ID缺省地址
                var code: Int,
                var items: List<HomeItem>,
                var showMonthCard: Boolean,            //是否显示月卡子块按钮
                var monthCardActivityUrl: String)
