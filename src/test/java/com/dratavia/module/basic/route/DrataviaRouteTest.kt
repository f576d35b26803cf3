package com.dratavia.module.basic.route

import com.dratavia.module.basic.application.BaseApplication
import com.dratavia.module.basic.application.BasicApplicationModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * BaseApplication's start scans com.dratavia.annotation.utils for the route table and starts the
 * module initialisers, whose keys end in "/application".
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class DrataviaRouteTest {

    @Test
    fun startRegistersTheRouteTableAndStartsTheModuleInitialisers() {
        assertEquals(BasicApplicationModule::class.java, DrataviaRoute.instance.getClazz("base/application"))
        assertTrue(BaseApplication.modules!!.any { it is BasicApplicationModule })
    }
}
