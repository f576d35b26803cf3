/*
 * Groups two course counts, a copy-writer string and a non-null banner list.
 */
package com.dratavia.abc.bean

data class PathWeb(
        var remainCourseNum: Int,
        var residueCourseNum: Int,
        var copyWriter: String,
        var banners: List<PathWebBiz>
)
