/*
 * Callbacks for a module application class. DrataviaRoute calls onCreate, then createWhenConfirm
 * once the policy allows it.
 */
package com.dratavia.module.basic.route

import android.app.Application

/**
 * [IApplication.kt]
 * 模块 Application 生命周期回调接口。
 */
interface IApplication {

    fun onCreate(context: Application, main: Boolean)

    fun createWhenConfirm(context: Application, main: Boolean)

    fun loginSuccess(applicationContext: Application, newUser: Boolean)

    fun createWhenRestart()
}
