/*
 * Registers WchatActivity under the bare key "wechat" and WechatApplication under
 * "wechat/application" with the object returned by DrataviaRoute.Companion.getInstance().
 */
package com.dratavia.annotation.utils;

import com.dratavia.abc.wechat.WchatActivity;
import com.dratavia.abc.wechat.WechatApplication;
import com.dratavia.module.basic.route.IRoute;
import com.dratavia.module.basic.route.DrataviaRoute;

public class ClazzUtil1623316446638 implements IRoute {
  @Override
  public void addClass() {
    DrataviaRoute.Companion.getInstance().addClass("wechat", WchatActivity.class);
    DrataviaRoute.Companion.getInstance().addClass("wechat/application", WechatApplication.class);
  }
}
