/*
 * Data holder for one gift unit; its lessons list is non-null, unlike the nullable gift list in
 * GiftList.
 */
package com.dratavia.abc.bean

data class GiftUnit(var unit: Int,   // 单元
                    var imageUrl: String,   // 缩略图地址
                    var lessons: List<GiftLesson>,    // 课程列表
                    var level: Int,   // 等级
                    var finish: Boolean)   // 是否完成
