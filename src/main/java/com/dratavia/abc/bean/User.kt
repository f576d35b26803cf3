/*
 * Holds one user's profile, course and reward settings as a data class, so equality, hashing, copy
 * and toString all come from the constructor properties.
 */
package com.dratavia.abc.bean

/**
 * All properties are constructor parameters without defaults, so every one must be passed. The
 * last four are val and cannot change after construction. Only the nullable ones, such as
 * course_position, encourageInfo and padPage, may hold null.
 */
data class User(
        var code: Int,
        var gender: Int,
        var nickname: String, //用户注册的昵称
        var photo: String, //此人的头像URL
        var eng_name: String, //此人的英文名
        var age: String, //此人的年龄
        var birth: Long,

//        此人的拥有星星的数量
        var stars: Int,
        var hasWX: Int,var course_position: CoursePosition?,
        var grapes: Int,var remaining: Int,var phoneNum: String,
        var learned: Int,var pauseButton: Int,
        var rewards_url: String,var rewards_num: Int,
        var lessonSchedulingURL: String,var residueCourseNum: Int,
        var showLeaderBoard: Boolean,
        var leaderBoardPageURL: String?,
        var showMonthCard: Boolean,
        var monthCardActivityUrl: String,
        var showRemaining: Boolean,
        var encourageInfo: EncourageInfo?,
        var hasHW: Int,
        var showCashback: Boolean,
        var cashbackURL: String?,
        val showPhoneNum: String?,
        val countryCode: String?,
        val padPage: Int?,
        val ket_course_position: CoursePosition?,
)
