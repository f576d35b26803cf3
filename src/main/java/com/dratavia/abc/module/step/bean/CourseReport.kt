/*
 * Holds one course report's counts and scores as mutable fields; only medalIds may be null.
 */
package com.dratavia.abc.module.step.bean

data class CourseReport(var totalNum:Int,
                        var speechNum:Int,
                        var screenNum:Int,
                        var knowledgeRatio:Int,
                        var integrals:Int,
                        var starNum:Int,
                        var medalIds:List<Int>?
)
