package com.dratavia.abc.bean.pojo

import com.dratavia.abc.bean.OtherInfo

/**
 * A lesson as its JSON file gives it, and the course.json written for its replay, which adds the
 * title, replayModel, reportBy, courseBeginTime and isNoCamera.
 */
class DrataViaLesson {
    var sceneList: List<Scene> = ArrayList()
    var sceneCount: Int = 0
    var subjectCount: Int? = null
    var courseTitle: String? = null
    var courseInfo: CourseInfo? = null
    var background: Background? = null
    var course_size: Size? = null
    var main_size: Size? = null
    var otherInfo: OtherInfo? = null
    var replayModel: Int = 0
    var reportBy: String? = null
    var courseBeginTime: String? = null
    var isNoCamera: Boolean = false
}
