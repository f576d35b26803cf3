/*
 * Holds one banner's URLs, texts and display settings, serializable within ActivityBanner.
 */
package com.dratavia.abc.bean

import java.io.Serializable

/**
 * The first five parameters are required; the rest default to null, or 0 for level.
 */
data class BannerDetails(
    var pageURL: String,
    var picURL: String,
    var type: String?,
    var title: String?,
    var landscape: Boolean,
    var content: String? = null,
    var sellPriceText: String? = null,
    var originalPriceText: String? = null,
    var cid: String? = null,
    var pageType: String? = null,
    var level: Int = 0 //课程层级
) : Serializable
