/*
 * Keeps a map from string keys to classes that serves as a process-wide routing table. Generated
 * IRoute classes fill it at startup, and modules read it to create fragments, fetch activity or
 * other classes, start module application hooks and call static no-argument methods. init must run
 * first: it scans a package for class names, creates each IRoute implementation and calls its
 * addClass. Lookups of unknown keys throw rather than return null.
 */
package com.dratavia.module.basic.route

import android.content.Context
import com.dratavia.core.AppSession
import com.dratavia.abc.extensions.toastDebug
import com.dratavia.module.basic.BaseFragment
import com.dratavia.module.basic.BuildConfig
import com.dratavia.module.basic.cos.ClassScanner
import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.extension.BasicException

/**
 * [DrataviaRoute.kt]
 * 运行期路由表。
 * 
 * 启动时由生成的 IRoute 注册 Fragment、Activity、业务类等映射，
 * 各模块通过别名取 Class。
 */
class DrataviaRoute {

    private val clazzMap = hashMapOf<String, Class<*>>()

    fun addClass(key: String, clazz: Class<*>) {
        // Empty keys are ignored, and the first registration of a key wins. Later duplicates are
        // dropped silently.
        if (key.isEmpty() || clazzMap.containsKey(key)) return
        clazzMap[key] = clazz
    }

    fun init(context: Context) {
        // Any failure stops the scan at that class and keeps the entries already registered. The
        // error is shown as a debug toast and a stack trace.
        try {
            val fileNames = ClassScanner.findClassNames(context, "com.dratavia.annotation.utils")
            for (name in fileNames) {
                val clssClazz = Class.forName(name)
                if (IRoute::class.java.isAssignableFrom(clssClazz)) {
                    val instance = clssClazz.newInstance() as IRoute
                    instance.addClass()
                }
            }
        } catch (e: Throwable) {
            e.localizedMessage.toastDebug()
            e.printStackTrace()
        }
    }

    fun getFragment(name: String): BaseFragment<*, *> {
        // Each call builds a new instance through the no-argument constructor. A missing key, or a
        // class that is not a BaseFragment, throws BasicException.
        return clazzMap[name]?.newInstance() as? BaseFragment<*, *> ?: throw BasicException("fragment named $name not fond")
    }

    fun getActivityClazz(name: String): Class<*> {
        return clazzMap[name] ?: error("activity $name not fond ")
    }

    fun getClazz(name: String): Class<*> {
        return clazzMap[name] ?: error("class $name not fond ")
    }

    fun initModuleApplication(baseApplication: BaseApplication, main: Boolean): List<IApplication> {
        // Hook classes are chosen by key suffix, and their order follows HashMap iteration. Each
        // one is created and its onCreate runs. createWhenConfirm follows at once only if the
        // policy is already initialised or this is a standalone application build.
        val sortMap = clazzMap.filter { (k, _) -> k.endsWith("/application") } // 通过key的后缀判断
        return sortMap.map {
            val kClass = it.value
            val newInstance = kClass.newInstance() as IApplication
            newInstance.onCreate(baseApplication, main)
            if (AppSession.isPolicyInitialized() || BuildConfig.IS_APPLICATION)
                newInstance.createWhenConfirm(baseApplication, main)
            newInstance
        }
    }

    fun excuteStaticRouteFun(routeName: String, funName: String): Any? {
        // getClazz throws for unknown keys, so the null-safe call never sees null. Only reflection
        // failures are caught here, and they return null.
        val clazz: Class<*>? = getClazz(routeName)
        return clazz?.run {
            try {
                getMethod(funName).invoke(null)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * 微信是否安装
     */
    fun getWechatInstall(): Boolean {
        // Any result that is not a Boolean, including null from a failed call, gives false.
        val str = excuteStaticRouteFun("wechat/application", "wxInstall")
        return str is Boolean && str
    }

    companion object {

        /**
         * Created on first access through a synchronized lazy delegate and shared for the rest of
         * the process.
         */
        val instance: DrataviaRoute by lazy { DrataviaRoute() }
    }
}
