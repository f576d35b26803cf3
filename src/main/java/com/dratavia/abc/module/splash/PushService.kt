/*
 * Empty subclass of JCommonService that adds no behavior of its own.
 */
package com.dratavia.abc.module.splash

import cn.jpush.android.service.JCommonService

class PushService: JCommonService() {

}
