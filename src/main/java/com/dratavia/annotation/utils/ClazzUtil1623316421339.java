/*
 * Registers ImageSelectActivity under the key "image/select" with the object returned by
 * DrataviaRoute.Companion.getInstance().
 */
package com.dratavia.annotation.utils;

import com.dratavia.abc.imageselect.ImageSelectActivity;
import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;

public class ClazzUtil1623316421339 implements IRoute {
  @Override
  public void addClass() {
    DrataviaRoute.Companion.getInstance().addClass("image/select", ImageSelectActivity.class);
  }
}
