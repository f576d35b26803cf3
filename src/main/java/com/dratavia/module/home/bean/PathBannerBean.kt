/*
 * Describes one banner with picture and page URLs, a type string, and landscape and voiceAuth
 * flags.
 */
package com.dratavia.module.home.bean

data class PathBannerBean(val type:String,
                          val pageUrl:String,
                          val picUrl:String,
                          val landscape: Boolean,
                          val voiceAuth: Boolean)
