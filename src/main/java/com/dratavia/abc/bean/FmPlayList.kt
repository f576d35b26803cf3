/*
 * Carries a message and a code with a list of FmLevel entries, so songs arrive grouped by level.
 */
package com.dratavia.abc.bean

data class FmPlayList(var msg: String,
                      var code: Int,
                      var data: List<FmLevel>)
