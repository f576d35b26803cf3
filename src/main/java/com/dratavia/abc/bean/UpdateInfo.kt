package com.dratavia.abc.bean

/**
 * 自助升级实体类
 */
data class UpdateInfo (
    var image: String, //图片地址

    var title: String, //升级标题

    var content: String, //升级信息

    var update_url: String, //app更新地址

    var isForceUpdate: Boolean, //是否强制升级

    var needToUpdate: Boolean, //是否需要升级

    var version: String //版本
)
