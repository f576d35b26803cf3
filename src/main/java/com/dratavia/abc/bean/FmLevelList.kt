package com.dratavia.abc.bean

/**
 * @Des: 所有关卡信息
 */
data class FmLevelList(var code: Int, var items: List<Items>)
