/*
 * Holds one click's target and mode; url and cid may be null, and needLogin defaults to false.
 */
package com.dratavia.module.basic.bean

data class ClickAction(
        val url: String?,
        val action: ActionType,
        val isLandscape: Boolean,
        val cid: String?,
        val needLogin: Boolean = false)
