package com.dratavia.abc.bean

/**
 * 单元考试实体类
 */
data class UnitTestInfo (
    var popUpTitle: String?, //弹窗title
    var popUpSubTitle: String?, //弹窗副title
    var popUpContent: String?, //弹窗内容
    var popUpSubContent: String?, //弹窗副内容
    var popUpURL: String?, //弹窗链接
    var leftButton: String?, //弹窗左侧按钮
    var rightButton: String?, //弹窗右侧按钮
    var stageUnit: String?, //关卡名
    var highLightContent: String?, //高亮内容
    var landscape: Boolean //是否横屏
)
