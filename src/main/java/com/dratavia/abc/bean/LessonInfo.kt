package com.dratavia.abc.bean

/**
 * Pairs an unlockable flag with five separate, non-null LessonState fields.
 */
data class LessonInfo(
        var unlockable: Boolean,
        var lesson: LessonState,
        var homework: LessonState,
        var report: LessonState,
        var preview: LessonState,
        var gift: LessonState
)
