/*
 * Mutable data class with a summary's URL, name, three flags and message, and no nullable field.
 */
package com.dratavia.abc.module.step.bean

data class NodeSummary(var summaryUrl: String,
                       var summaryName: String,
                       var summaryLandscape: Boolean, //横向
                       var summaryLocked: Boolean, //锁

                       var summaryStatus: Boolean, //已入
                       var summaryMsg: String //弹窗信息

)
