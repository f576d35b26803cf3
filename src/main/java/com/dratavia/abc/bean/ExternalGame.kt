/*
 * Holds one scene string, three URL strings (pad, phone and general) and two mutable boolean
 * flags.
 */
package com.dratavia.abc.bean

data class ExternalGame(var sceneIndexAfter: String,var pad_url:String,var phone_url:String,var hasShow : Boolean,var url: String,var isReady: Boolean)
