/*
 * Holds lesson display styling as separate optional text entries.
 */
package com.dratavia.abc.bean

/**
 * Any property may be null, and backgroundColor is plain text.
 */
data class LessonStyle(var title: LessonTextInfo?,
           var subTitle: LessonTextInfo?,
           var content: LessonTextInfo?,
           var subContent: LessonTextInfo?,
           var button: LessonTextInfo?,
           var description: LessonTextInfo?,
           var backgroundColor: String?,
           var tag: LessonTextInfo?)
