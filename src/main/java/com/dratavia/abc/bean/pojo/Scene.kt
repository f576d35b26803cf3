package com.dratavia.abc.bean.pojo

/**
 * One scene of a lesson, also the shape of a judge result. The counts, pageCost and m3u8Url are
 * filled in while the scene runs and sent with it.
 */
class Scene {
    var sceneIndex: String = ""
    var type: String? = null
    var timeline: Timeline? = null
    var pageInfo: PageInfo? = null
    var resultInfo: ResultInfo? = null
    var isFinished: Int? = null
    var studentVideo: List<String>? = null
    var m3u8Url: String? = null
    var starSubjectCount: Int = 0
    var currentStarCount: Int = 0
    var pageCost: Float? = null
}
