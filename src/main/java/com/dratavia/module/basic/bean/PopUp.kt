package com.dratavia.module.basic.bean

/**
 * 开机弹窗Bean
 */
data class PopUp(
    val popUpType: String,                  // 启动弹窗类型
    val pageUrl: String,                    // 跳转地址
    val toPage: Int,                        // 跳转页面信息
    val picUrl: String,                     // 图片地址
    val landscape: Boolean,                  // 是否横屏展示 (true:横屏 false:竖屏)
    val popupKey: String,                   // 启动弹窗标识
    val buttonCopywriter: String?,          // 按钮文案
    val buttonColor: String?,               // 按钮色值
    val title: String,                      // 标题
    val subTitle: String,                   // 副标题
    val position: Int,                      // 特殊文案所在行
    val specialTextLength: Int,             // 特殊文案长度
    val popupTimeType: String,              // 启动弹窗时间类型
    val popupText: String,                  // 启动弹窗文字
    val popupImg: String,                   // 启动弹窗图片
    val popUpTypeShowCycle: Long?,          // 弹窗间隔时间展示内容
    val adId: String?,                      // 第三方广告id
    val jsonUrl: String?,                   // 广告位配置文件地址
    val text: String?
)
