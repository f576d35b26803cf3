/*
 * Mutable data class holding a preview's URL, name, three flags, message text and an optional
 * nullable integer.
 */
package com.dratavia.abc.module.step.bean

data class NodePreview(
        var previewUrl: String,
        var previewName: String,
        var previewStatus: Boolean, //已入
        var previewLandscape: Boolean, //横向
        var previewLocked: Boolean, //锁
        var previewMsg: String, //弹窗信息
        var previewIntegral: Int?
)
