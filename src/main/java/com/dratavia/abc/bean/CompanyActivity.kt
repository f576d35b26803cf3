/*
 * One video entry, Serializable so a serializable CompanyInfo holding it can be serialized.
 */
package com.dratavia.abc.bean

import java.io.Serializable

data class CompanyActivity(
    //地址
    var videoURL:String,

    //封面图片地址
    var picURL:String,

    //视频标题
    var title:String,

    var videoName:String) : Serializable
