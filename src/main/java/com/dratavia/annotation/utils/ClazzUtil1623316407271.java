package com.dratavia.annotation.utils;

import com.dratavia.module.basic.application.BasicApplicationModule;
import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;

public class ClazzUtil1623316407271 implements IRoute {
  @Override
  public void addClass() {
    // Registers BasicApplicationModule under the key "base/application" on the instance returned
    // by DrataviaRoute.Companion.getInstance().
    DrataviaRoute.Companion.getInstance().addClass("base/application", BasicApplicationModule.class);
  }
}
