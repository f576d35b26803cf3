/*
 * Lists the four kinds a LessonClick can carry as its type.
 */
package com.dratavia.abc.module.step.bean

enum class LessonClickType {
    WEB,
    COURSE,
    DIALOG_GIFT,
    Experience
}
