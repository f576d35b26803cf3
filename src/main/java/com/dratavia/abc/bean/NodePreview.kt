package com.dratavia.abc.bean

/**
 * 预习实体类
 */
data class NodePreview(

        var previewUrl: String,
        var previewName: String,
        // 是否提交作答
        var previewStatus: Boolean,
        // 预习 横屏or竖屏
        var previewLandscape: Boolean,
        // 预习是否锁定
        var previewLocked: Boolean,
        // "去完成提示语"
        var previewMsg: String,
        // 去完成 所需积分
        var previewIntegral: Int?)
