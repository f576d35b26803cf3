package com.dratavia.abc.bean

/**
 * Describe : WelcomeGift
 */

data class WelcomeGift (
        var type: String,
        var firstButtonName: String,
        var secondButtonName: String,
        var showType: Int,
        var pageShowURL: String,
        var pageURL: String,
        var picURL: String,
        var title: String,
        var landscape: Boolean,//是否横屏显示
        var activityURL: String?,
        var activityKey: String,
        var activityShowCycle: Long?,
        var login : Boolean,
        var toPage: Int,
        val adId: String?
)
