package com.dratavia.module.basic.route

/**
 * [IRoute.kt]
 * 模块路由注解处理器生成的类需要实现的接口。
 */
interface IRoute {

    /**
     * Called by DrataviaRoute.init once per scanned class, on a fresh instance.
     */
    fun addClass()
}
