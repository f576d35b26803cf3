/*
 * Holds one lesson card's text, image, lock, timing, pricing and star fields as a value object,
 * with an optional LessonPopUp attached; LessonCardData lists these cards.
 */
package com.dratavia.module.home.bean

/**
 * As a data class, equals, hashCode and copy cover every constructor property, including the var
 * ones (headId, dateTitle, activityStars, systemTime), so changing those alters the card's hash.
 */
data class LessonCard(
        val title: String?,
        val content: String,
        val imageUrl: String,
        val toPage: Int,
        val type: String,
        val cardNO: Int,
        val landscape: Boolean,
        val voiceAuth: Boolean,
        val cid: String?,
        val lessonStars: Int?,
        val lessonStatus: Int?,
        val currentPosition: Boolean,
        val cardLock: Int,
        val lockMsg: String?,
        val lockImgUrl: String,
        val info: String?,
        val pageUrl: String,
        val smallImageUrl: String?,
        val showColor: String?,
        val showTitle: String?,
        var headId: Long,
        var dateTitle: String,
        var activityStars: Int?,
        val learningProgress: String?,
        var systemTime: Long,
        val startTime: Long,
        val level: Int?,
        val originalPrice: String?,
        val sellPrice: String,
        val adId: String?,
        val buttonTitle: String,
        val popUp: LessonPopUp?
)
