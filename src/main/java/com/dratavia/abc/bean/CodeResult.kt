/*
 * Result holding a status code, a message and a string data payload.
 */
package com.dratavia.abc.bean

data class CodeResult(

        /**
         * 状态码
         */
        var code: Int,
        /**
         * 提示信息
         */
        var msg: String,
        var data: String
)
