package com.dratavia.module.basic

interface FlagListener {

    fun onStateChanged(flag: Boolean, newFlag: Boolean)
}
