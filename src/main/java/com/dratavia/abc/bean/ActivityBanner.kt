/*
 * Groups two BannerDetails lists under a nullable type; both classes are Serializable.
 */
package com.dratavia.abc.bean

import java.io.Serializable

data class ActivityBanner(
    var type: String?,
    var banners: ArrayList<BannerDetails>,
    var individualityBanners: ArrayList<BannerDetails>
) : Serializable
