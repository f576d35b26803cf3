package com.dratavia.abc.bean

/**
 * 首页Item列表
 */
data class HomeItem(
        var type: String,
        var cid: String,
        var bottoms: List<HomeItemBottom>,
        var lessonContent: LessonContent?,//课程
        var courseId: CoursePosition,
        var status: LessonStatus,
        var pos: Int,
        var tag: String,
        var lessonTag: String,
        var url: String?,
        var unlockable: Boolean,
        var trialInfo: TrialInfo?,
        var residueCourseNum: Int,
        var discountGoodsVO: DiscountGoodsVO?
)
