/*
 * Mutable data class holding a report's URL, name, three flags and message, plus a nullable
 * integer that callers must null-check.
 */
package com.dratavia.abc.module.step.bean

data class NodeReport(var reportUrl: String,
                      var reportName: String,
                      var reportStatus: Boolean, //已入
                      var reportLocked: Boolean, //锁
                      var reportLandscape: Boolean, //横向

                      var reportMsg: String, //弹窗信息
                      var reportStar: Int? //星
)
