/*
 * Immutable value holding an exam's URL, name, landscape flag and image URL.
 */
package com.dratavia.abc.module.step.bean

data class KetExam(val ketExamUrl: String, val ketExamName: String, val ketExamLandscape: Boolean, val imgUrl: String)
