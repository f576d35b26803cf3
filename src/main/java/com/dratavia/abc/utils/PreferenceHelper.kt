package com.dratavia.abc.utils

import android.annotation.SuppressLint
import com.dratavia.core.AppSession
import com.dratavia.abc.utils.dpreference.PreferenceStore
import com.dratavia.module.basic.application.BaseApplication

/**
 * 封装 SharedPreferences
 */
object PreferenceHelper {

    private val sp = PreferenceStore(BaseApplication.context, "app")


    @SuppressLint("ApplySharedPref")
    fun putString(key: String, string: String) {
        sp.putString(key, string)
    }

    fun getString(key: String, defValue: String = ""): String {
        return sp.getPrefString(key, defValue)
    }

    fun putInt(key: String, int: Int) {
        sp.putInt(key, int)
    }

    fun getInt(key: String, defValue: Int): Int {
        return sp.getInt(key, defValue)
    }

    fun putLong(key: String, long: Long) {
        sp.putLong(key, long)
    }

    fun getLong(key: String, defValue: Long = 0): Long {
        return sp.getLong(key, defValue)
    }

    fun putBoolean(key: String, boolean: Boolean) {
        sp.putBoolean(key, boolean)
    }

    /**
     * The default is true, so hasAction stays true until setAction stores false.
     */
    fun getBoolean(key: String, defValue: Boolean = true): Boolean {
        return sp.getBoolean(key, defValue)
    }

    /**
     * 根据 skKey 判断操作是否存在
     */
    fun hasAction(skKey: String?, actionName: String): Boolean =
        getBoolean("${if (skKey.isNullOrEmpty()) actionName else skKey}_${AppSession.getDrataviaId()}")

    /**
     * The key is skKey, or actionName when skKey is null or empty, plus the user id. For example,
     * actionName "guide" and drataviaId 42 give "guide_42", so each user keeps separate flags.
     */
    fun setAction(skKey: String?, actionName: String) =
        putBoolean("${if (skKey.isNullOrEmpty()) actionName else skKey}_${AppSession.getDrataviaId()}", false)

}
