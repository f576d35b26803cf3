/*
 * Wraps an integer code around a StudyActivityUrlData payload holding the studyActivityUrl string.
 */
package com.dratavia.abc.bean

data class StudyActivityData(var code: Int, var data: StudyActivityUrlData)
