/*
 * Event payload: a required source, plus an optional, mutable action and JSON data.
 */
package com.dratavia.module.basic

import com.google.gson.JsonObject

data class CommonBean

(val from: String, var action: String? = null, var data: JsonObject? = null)
