/*
 * Data holder pairing a numeric return code with a descriptive message.
 */
package com.dratavia.abc.bean

data class VCodeCheckResult(var code: Int,/*	返回码*/
                            var msg: String)/*	描述信息*/
