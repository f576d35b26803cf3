/*
 * Process-wide registry mapping names to LiveData, created lazily on the first access to instance.
 */
package com.dratavia.module.basic

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class LiveDataRegistry {

    private val liveDataMap = HashMap<String, MutableLiveData<*>>()
    private val extraMap = HashMap<String, Any>()

    companion object {
        val instance by lazy {
            LiveDataRegistry()
        }
    }

    fun getLiveData(name: String): LiveData<*>? {
        return liveDataMap[name]
    }

    fun register(name: String, liveData: MutableLiveData<*>) {
        // A duplicate name throws IllegalStateException, so each name registers once. getLiveData
        // returns null for unknown names.
        check(!liveDataMap.containsKey(name)) { "name is exits" }
        liveDataMap[name] = liveData
    }
}
