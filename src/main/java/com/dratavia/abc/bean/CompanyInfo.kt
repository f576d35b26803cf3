/*
 * Groups an optional title, a required type key and a list of videos.
 */
package com.dratavia.abc.bean

import java.io.Serializable
import java.util.ArrayList

data class CompanyInfo (
        /**
         * 【可选，String】标题
         */
        var aboutUsTitle: String?,
        /**
         * 【必须，String】类型key
         */
        var type: String,
        /**
         * 视频列表
         */
        var videos: ArrayList<CompanyActivity>
        ) : Serializable
