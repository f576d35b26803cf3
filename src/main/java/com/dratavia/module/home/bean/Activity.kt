/*
 * Holds one home-page activity entry with its link target, image and orientation, title, pricing,
 * optional scroll bars and a countdown.
 */
package com.dratavia.module.home.bean

/**
 * Only originalPrice and scrollbars may be null; every other field is required.
 */
data class Activity(
        val toPage: Int,
        val url: String,
        val image: String, // 图片URL地址
        val landscape: Boolean, // 是否横向显示,true 为横向，false为竖向
        val title: String,
        val description: List<String>,
        val originalPrice: Int?,
        val sellPrice: Int,
        val type: String,
        val mark: String,
        val scrollbars: List<Scrollbar>?,
        val countDown: CountDown
)
