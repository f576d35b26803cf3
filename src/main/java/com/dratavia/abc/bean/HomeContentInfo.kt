package com.dratavia.abc.bean

/**
 * Home Fragment 显示内容
 */
data class HomeContentInfo<T>(var data: T, var type: String /*view type*/)
