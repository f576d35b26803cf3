/*
 * Carries settings data; every field except abilityMedalId is nullable, so absent parts stay null.
 */
package com.dratavia.abc.bean

data class SettingInfo(

        var abilityMedalId:Int,
        var remainingLessons:ScoreInfo?,
var integrals:ScoreInfo?,
var encourage:ScoreInfo?,

var courseItems:List<CourseItem>?,
var promotion:Promotion?,
var settingItems:List<List<CourseItem>>?,
        val notify: SetNotify?)
