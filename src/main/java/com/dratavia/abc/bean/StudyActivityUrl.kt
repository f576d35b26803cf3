/*
 * Holds a single studyActivityUrl string, the same shape as StudyActivityUrlData.
 */
package com.dratavia.abc.bean

data class StudyActivityUrl(var studyActivityUrl: String)
