/*
 * Wraps one Gson JsonObject parsed from a string and offers a chainable put plus typed getters.
 * Nested objects and arrays come back as new wrappers built from their JSON text, so reading a
 * child re-parses it instead of sharing the parent's tree. Numeric getters give 0 for absent keys
 * and list getters give null.
 */
package com.dratavia.abc.utils

import com.google.gson.JsonObject
import com.dratavia.module.basic.extension.getBoolean
import com.dratavia.module.basic.extension.parseJsonObject
import com.dratavia.module.basic.extension.add

class JsonHelper(private val jsonString: String? = "") {

    private var jsonObj: JsonObject = JsonObject()

    init {
        // A null or empty string leaves jsonObj as an empty object, so every getter then sees
        // missing keys.
        if (jsonString?.isNotEmpty() == true) {
            jsonObj = jsonString.parseJsonObject()
        }
    }

    fun put(key: String, value: Any?): JsonHelper {
        // A null value is skipped, so put("a", null) leaves any earlier "a" in place and still
        // returns this for chaining.
        value?.let { jsonObj.add(key to value) }
        return this
    }

    fun toJsonString(): String {
        return jsonObj.toString()
    }

    fun getJsonObject(): Any {
        return jsonObj
    }

    fun getString(key: String): String? {
        return jsonObj.get(key)?.asString
    }

    fun getInt(key: String): Int {
        return jsonObj.get(key)?.asInt ?: 0
    }

    fun getLong(s: String): Long {
        return jsonObj.get(s)?.asLong ?: 0
    }

    fun getBoolean(key: String): Boolean {
        return jsonObj.getBoolean(key)
    }

    fun getFloat(key: String): Float {
        return jsonObj.get(key)?.asFloat ?: 0f
    }

    fun getObject(key: String): JsonHelper {
        // A missing key becomes an empty string, giving an empty wrapper instead of null.
        return JsonHelper(jsonObj.get(key)?.toString() ?: "")
    }

    /**
     * 返回的是 string 数组
     */
    fun getStringList(key: String): List<String>? {
        return jsonObj.get(key)?.asJsonArray?.map {
            if (it is JsonObject) {
                it.toString()
            } else {
                it.asString
            }
        }
    }

    /**
     * 返回的是 json 数据
     */
    fun getObjectString(key: String): String? {
        jsonObj.get(key)?.asJsonArray?.let {
            return it.toString()
        }
        return null
    }

    /**
     * 返回的是数组对象
     */
    fun getObjectList(key: String): List<JsonHelper>? {
        return jsonObj.get(key)?.asJsonArray?.map {
            JsonHelper(it.toString())
        }
    }

    /**
     * 根据 JSON 串映射
     */
    fun <R> getMappedList(key: String, map: (String) -> R): List<R>? {
        // Each element is passed to map as its JSON text, so a string element arrives with its
        // quotes.
        return jsonObj.get(key)?.asJsonArray?.map {
            map.invoke(it.toString())
        }
    }

    fun getValue(s: String): Any? {
        return jsonObj.get(s)?.asJsonPrimitive
    }

    override fun toString(): String {
        return jsonObj.toString()
    }
}
