/*
 * Pairs a list of lesson cards with an integer count.
 */
package com.dratavia.module.home.bean

data class LessonCardDataData(val myCoursePageVOS : List<LessonCardData>, val residueCourseNum : Int)
