/*
 * Holds the home page's beginner-guide entry: target page, url, image, title and landscape flag.
 */
package com.dratavia.module.home.bean

data class HowToUsed(
    val toPage: Int,
    val url: String,
    val image: String,
    val landscape: Boolean,
    val title: String
)
