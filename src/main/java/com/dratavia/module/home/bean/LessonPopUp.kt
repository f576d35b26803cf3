/*
 * Immutable pop-up record; adId is its only nullable field.
 */
package com.dratavia.module.home.bean

data class LessonPopUp(
        val url : String,
        val title : String,
        val landscape : Boolean,
        val content : String,
        val buttonText : String,
        val adId : String?
)
