/*
 * Holds a lesson page url, an integer authorization flag and a message.
 */
package com.dratavia.abc.bean

data class CTLesson(
        //页面url
        var url:String,
        //是否授权
        var isExist: Int,
        //提示信息
        var msg:String)
