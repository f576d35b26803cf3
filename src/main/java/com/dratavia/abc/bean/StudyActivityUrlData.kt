/*
 * Payload nested in StudyActivityData, holding only the studyActivityUrl string.
 */
package com.dratavia.abc.bean

data class StudyActivityUrlData(var studyActivityUrl: String)
