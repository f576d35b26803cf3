/*
 * Groups the home page's activity list under one title.
 */
package com.dratavia.module.home.bean

data class HomePageActivity(
    val title: String,
    val activities: List<Activity>
)
