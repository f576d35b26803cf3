package com.dratavia.abc.bean.pojo

/**
 * The lesson background: a url, or when that is empty a file under resource.
 */
class Background(
    var url: String,
    var resourceID: String
)
