package com.dratavia.abc.utils

import com.orhanobut.logger.Logger

/**
 * console 对象：JS 引擎里的 console.log / console.error 写入日志
 */
class JSConsoleWrap {

    fun log(msg: String) {
        Logger.d(msg)
    }

    fun error(msg: String) {
        Logger.e(msg)
    }
}
