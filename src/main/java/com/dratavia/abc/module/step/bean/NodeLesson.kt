/*
 * Carries one lesson node's values; as a data class, equality, hashing and copy cover all eleven
 * properties, each reassignable.
 */
package com.dratavia.abc.module.step.bean

/**
 * lessonIntegral alone may be null.
 */
data class NodeLesson(var lessonImgURL: String,
                      var lessonName: String,
                      var lessonStatus: Boolean,
                      var lessonStars: Int,
                      var lessonLocked: Boolean,
                      var lessonSystime: Long,
                      var lessonStartTime: Long,
                      var lessonAppointmentURL: String,
                      var lessonLandscape: Boolean,
                      var lessonMsg: String,
                      var lessonIntegral:Int?)
