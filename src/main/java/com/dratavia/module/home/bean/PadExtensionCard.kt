/*
 * Describes one card with image and page URLs, a type string, and a landscape flag.
 */
package com.dratavia.module.home.bean

data class PadExtensionCard(val imgUrl: String,
                            val pageUrl:String,
                            val landscape: Boolean,
                            val type:String
)
