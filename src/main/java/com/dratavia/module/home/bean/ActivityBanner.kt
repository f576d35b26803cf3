/*
 * Holds a lighter banner entry with only link, image, orientation and title.
 */
package com.dratavia.module.home.bean

data class ActivityBanner(
        val toPage: Int,
        val url: String,
        val image: String,
        val landscape: Boolean,
        val title: String
)
