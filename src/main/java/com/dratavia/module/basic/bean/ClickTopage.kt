/*
 * Holds an integer type code and its target; url and level may be null, and level defaults to
 * null.
 */
package com.dratavia.module.basic.bean

data class ClickTopage(val type: Int, val url: String?, val isLandscape: Boolean, val cid: String, val level: Int? = null)
