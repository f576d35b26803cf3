/*
 * Data holder for a level value, a list of string-to-int maps, a level label, a remaining count
 * and a URL.
 */
package com.dratavia.abc.bean

data class UserLevel(var level: Int/* 5*/,
                     var levelAdvice: List<Map<String, Int>>/*[{"教材名称1"：0}, {"教材名称1"：0}]*/,
                     var levelString: String/*"洋气小先锋"*/,
                     var residueCourseNum: Int/*距离升级还有25次课程*/,
                     var levelUrl: String)
