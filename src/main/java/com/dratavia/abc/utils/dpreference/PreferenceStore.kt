/*
 * Wraps one private SharedPreferences file, chosen by name, with typed getters and setters per
 * key. Each put saves with apply, so the new value is visible to later reads at once while the
 * disk write happens in the background.
 */
package com.dratavia.abc.utils.dpreference

import android.content.Context

/**
 * 按名称保存的偏好存储（SharedPreferences）
 */
class PreferenceStore(context: Context, name: String) {

    /**
     * Files with the same name share the same stored values.
     */
    private val sp = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun putString(key: String, value: String) = sp.edit().putString(key, value).apply()

    /**
     * The elvis turns a null from getString into defValue, so callers always get a non-null
     * String.
     */
    fun getPrefString(key: String, defValue: String): String = sp.getString(key, defValue) ?: defValue

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun getLong(key: String, defValue: Long): Long = sp.getLong(key, defValue)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun getBoolean(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)
}
