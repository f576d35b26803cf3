/*
 * Mutable lesson record whose page, picture and title may be null, while both timing values stay
 * fixed once built.
 */
package com.dratavia.module.home.bean

import java.io.Serializable

data class BaseLesson(
        var pageURL: String?,
        var picURL: String?,
        var type: String,
        var title: String?,
        var landscape: Boolean,
        val intervalTime: Long,
        val playTime: Long
) : Serializable {
}
