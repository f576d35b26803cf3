/*
 * Gson helpers. put and add store Kotlin values in a JsonObject, choosing by runtime type. The
 * typed getters return a default, or null, when a key is missing or the wrong type. The parse
 * helpers turn a JSON string into an object or array.
 */
package com.dratavia.module.basic.extension

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

internal fun JsonObject.put(vararg args: Pair<String, Any?>): JsonObject {
    args.forEach {
        add(it)
    }
    return this
}

internal fun JsonObject.add(it: Pair<String, Any?>) {
    // Arrays and iterables go through toJsonString and are re-parsed as a JsonArray. Any other
    // non-null value is re-parsed as a JsonObject.
    when (val value = it.second) {
        is Number -> addProperty(it.first, value)
        is String -> addProperty(it.first, value)
        is Boolean -> addProperty(it.first, value)
        is Char -> addProperty(it.first, value)
        is JsonElement -> add(it.first, value)
        is Array<*> -> add(it.first, value.toJsonString().parseJsonArray())
        is Iterable<*> -> add(
            it.first, value.toJsonString().parseJsonArray()
        )
        else -> {
            // Null (through !!) throws here, and so does a value whose text is not a JSON object.
            // Both failures are swallowed, so that key is simply not added.
            runCatching {
                add(it.first, value!!.toJsonString().parseJsonObject())
            }
        }
    }
}

/**
 * Gson's get returns null for a missing key, so asString throws and the default is returned. A
 * non-primitive element also falls back the same way.
 */
internal fun JsonObject.getString(key: String, default: String = "") = runCatching {
    get(key).asString
}.getOrDefault(default)

internal fun JsonObject.optString(key: String) = runCatching {
    get(key).asString
}.getOrNull()

internal fun JsonObject.getBoolean(key: String, default: Boolean = false) = runCatching {
    get(key).asBoolean
}.getOrDefault(default)

/**
 * The fallback is -1, so a missing key and a stored -1 look the same to the caller.
 */
internal fun JsonObject.getInt(key: String, default: Int = -1) = runCatching {
    get(key).asInt
}.getOrDefault(default)

/**
 * This throws if the text is not valid JSON or is not an object, and it leaves catching to the
 * caller.
 */
internal fun String.parseJsonObject(): JsonObject = JsonParser().parse(this).asJsonObject
internal fun String.parseJsonArray(): JsonArray = JsonParser().parse(this).asJsonArray
