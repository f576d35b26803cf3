/*
 * Holds one level's image names alongside that level's number.
 */
package com.dratavia.module.basic.bean

data class PadPageConfig(val level: Int, val backgroundImage1: String, val backgroundImage2: String, val tabImage: String, val positionImage: String)
