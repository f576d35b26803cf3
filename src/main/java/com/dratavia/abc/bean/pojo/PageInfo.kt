package com.dratavia.abc.bean.pojo

/**
 * The task picture of a scene and whether its frame shows (borderShow == 1).
 */
class PageInfo(
    var topicPic: String,
    var borderShow: Int
)
