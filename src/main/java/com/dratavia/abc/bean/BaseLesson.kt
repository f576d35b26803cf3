/*
 * Describes one lesson entry; it implements Serializable so instances can go through Java object
 * serialization.
 */
package com.dratavia.abc.bean

import java.io.Serializable

data class BaseLesson(
        //课程的阅读地址（地址、H5页面）
        var pageURL:String,
        //课程封面图片的URL
        var picURL:String?,
        //课程类型的Key
        var type:String,
        //课程介绍（标题）
        var title:String?,
        //课程图片是否横图
        var landscape:Boolean):Serializable
