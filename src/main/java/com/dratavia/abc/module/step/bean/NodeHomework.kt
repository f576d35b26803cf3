/*
 * Carries one homework node's values; equality, hashing and copy cover all eight properties.
 */
package com.dratavia.abc.module.step.bean

/**
 * Only the two Int fields may be null, so readers must check them.
 */
data class NodeHomework(var homeworkURL: String,
                        var homeworkName: String,
                        var homeworkStatus: Boolean,
                        var homeworkGrapes: Int?,
                        var homeworkLocked: Boolean,
                        var homeworkLandscape: Boolean,
                        var homeworkMsg: String,
                        var homeworkIntegral:Int?)
