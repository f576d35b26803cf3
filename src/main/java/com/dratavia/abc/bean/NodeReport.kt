package com.dratavia.abc.bean

/**
 * 报告实体类
 */
data class NodeReport(

        var reportUrl: String,
        var reportName: String,
        // 是否提交作答
        var reportStatus: Boolean,
        // 报告是否锁定
        var reportLocked: Boolean,
        // 报告 横屏or竖屏
        var reportLandscape: Boolean,
        // "去完成提示语"
        var reportMsg: String,
        // 去完成 赠送星星
        var reportStar: Int)
