/*
 * Serializable data holder for one subject: picture URLs, lesson counts, prices, titles and
 * display settings.
 */
package com.dratavia.abc.bean

import java.io.Serializable

/**
 * Only the three picture URLs and two titles accept null; pageURL and every number or flag must be
 * given.
 */
data class SubjectDetails(
        var bigPicURL:String?,
        var padPicURL:String?,
        var smallPicURL:String?,
        var allLessonNum:Int,
        var learnLessonNum:Int,
        var sellPrice:Float,
        var originalPrice:Float,
        var engTitle:String?,
        var chiTitle:String?,
        var status:Int,
        var picshowType:Int,
        var pageURL:String,
        var landscape:Boolean,
        var level:Int,
        var unit:Int
):Serializable
