/*
 * Immutable holder for one node's display and lesson data. As a data class, its equality,
 * hashCode, copy and componentN functions all come from every constructor property.
 */
package com.dratavia.module.home.bean

/**
 * Only properties typed with a question mark, such as videoUrl, lessonStars, popUp and finishFlg,
 * may be null. All others need non-null values when the object is built.
 */
data class MajorNodDetail(
        val imageUrl : String ,
        val type: String,
        val title : String ,
        val configType : String ,
        val videoUrl: String?,
        val videoName: String?,
        val lessonStatus: Int ?,
        val cid : String ,
        val landscape : Boolean ,
        val voiceAuth : Boolean ,
        val webUrl : String ,
		val imgInfo: String,
		val notice : String ,
		val activityUrl : String ,
        val buyUrl : String ,
        val lessonAppointmentUrl : String ,
        val lessonStars : Int? ,	// 课程星级
        val high : Int ,
        val lockImgUrl: String ,	// 锁定时显示的背景图
        val popUpType: String ,
        val level: Int ,
		val lessonTag: String?,
		val lessonMoreInfo: String?,
        val popUp: LessonPopUp? ,
        val adId: String? ,
        val unitTag: String? ,
        val finishFlg: Boolean?
)
