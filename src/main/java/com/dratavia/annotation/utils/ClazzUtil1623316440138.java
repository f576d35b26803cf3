/*
 * Registers two splash classes under the "splash/" prefix with the object returned by
 * DrataviaRoute.Companion.getInstance(): SplashActivity as "splash/activity" and SplashApplication
 * as "splash/application".
 */
package com.dratavia.annotation.utils;

import com.dratavia.abc.module.splash.SplashActivity;
import com.dratavia.abc.module.splash.SplashApplication;
import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;

public class ClazzUtil1623316440138 implements IRoute {
  @Override
  public void addClass() {
    DrataviaRoute.Companion.getInstance().addClass("splash/activity", SplashActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("splash/application", SplashApplication.class);
  }
}
